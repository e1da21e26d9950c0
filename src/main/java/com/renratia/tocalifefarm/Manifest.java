/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.renratia.tocalifefarm;

public final class Manifest
{
    public static final class permission
    {
        public static final String LIFE_WORLD_CONNECTIVITY = "com.renratia.LIFE_WORLD_CONNECTIVITY";

    }
}
