/*
 * Pairs a width and a height, filled from the size the image loader reports.
 */
package com.renratia.lifeshop.shop.map

data class ImageSize(val w: Int, val h: Int)
