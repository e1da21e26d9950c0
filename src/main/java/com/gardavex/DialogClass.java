/*
 * Shows a modal dialog whose only content is an image decoded from the app asset "image.bin", with
 * a single button. Each public static method first reads the shared static $change field; when it
 * is set, the call is forwarded to it with a method signature string and the local body is
 * skipped. The constructors and the access$super switch send construction and the inherited Object
 * methods through the same field. The private super$ helpers expose each superclass call for that
 * switch.
 */
package com.gardavex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.build.gradle.internal.incremental.IncrementalChange;
import com.android.build.gradle.internal.incremental.InstantReloadException;

import java.io.IOException;
import java.io.InputStream;

public class DialogClass {
    /**
     * Shared by every method here; while it is null, the bodies below run as written.
     */
    public static IncrementalChange $change;

    /**
     * Catches the IOException from Show and prints its stack trace, so callers need no try block.
     * A missing or unreadable asset then simply shows no dialog.
     */
    public static void DoSmth(Context c) {
        IncrementalChange incrementalChange = $change;
        if (incrementalChange != null) {
            incrementalChange._access$dispatch("DoSmth.(Landroid/content/Context;)V", new Object[]{c});
            return;
        }
        try {
            Show(c);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given Context must be able to host a dialog, and opening the asset throws IOException if
     * it is absent. If decodeStream cannot decode the bytes it returns null, the ImageView stays
     * empty and the dialog still appears.
     */
    public static void Show(Context context) throws IOException {
        IncrementalChange incrementalChange = $change;
        if (incrementalChange != null) {
            incrementalChange._access$dispatch("Show.(Landroid/content/Context;)V", new Object[]{context});
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        InputStream istr = context.getAssets().open("image.bin");
        Bitmap bmp = BitmapFactory.decodeStream(istr);
        // Decoding has finished by this point, so the Bitmap no longer needs the stream.
        istr.close();
        ImageView img = new ImageView(context);
        img.setImageBitmap(bmp);
        alertDialog.setView(img);
        // A null listener means the button only dismisses the dialog; show() builds the dialog and
        // displays it in one call.
        alertDialog.setPositiveButton("Закрыть", null).show();
    }

    public DialogClass() {
        init$0();
    }

    /**
     * Used when construction is redirected; os carries the chosen constructor signature at index
     * 0.
     */
    DialogClass(Object[] os, InstantReloadException e) {
        init$1(os, e);
    }

    // Lets reloaded code reach the Object methods of an instance by name hash.
    public static Object access$super(DialogClass dc, String s, Object... os) {
        try {
            Object o;
            // Keyed on String.hashCode of the requested method signature. An unknown hash ends in
            // InstantReloadException carrying the name, its hash and the class path.
            switch (s.hashCode()) {
                case -2128160755:
                    o = dc.super$toString();
                    break;
                case -1600833221:
                    dc.super$wait(((Number) os[0]).longValue(), ((Number) os[1]).intValue());
                    o = null;
                    break;
                case -1554832987:
                    dc.super$finalize();
                    o = null;
                    break;
                case -1166127280:
                    dc.super$notify();
                    o = null;
                    break;
                case -1021472056:
                    dc.super$wait(((Number) os[0]).longValue());
                    o = null;
                    break;
                case -712101345:
                    dc.super$notifyAll();
                    o = null;
                    break;
                case 201261558:
                    o = dc.super$getClass();
                    break;
                case 244142972:
                    dc.super$wait();
                    o = null;
                    break;
                case 1403628309:
                    {
                        int hashCode = dc.super$hashCode();
                        o = new Integer(hashCode);
                        break;
                    }
                case 1814730534:
                    {
                        boolean equals = dc.super$equals(os[0]);
                        o = new Boolean(equals);
                        break;
                    }
                case 2025021518:
                    o = dc.super$clone();
                    break;
                default:
                    throw new InstantReloadException(String.format("String switch could not find '%s' with hashcode %s in %s",
                            s, Integer.valueOf(s.hashCode()), "com/gardavex/DialogClass"));
            }
            return o;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Does nothing while $change is null. Otherwise the init$args dispatch returns the argument
     * array handed to init$1, and then init$body runs with this instance.
     */
    private void init$0() {
        IncrementalChange change = $change;
        if (change != null) {
            Object[] os = new Object[1];
            os[0] = os;
            init$1((Object[]) change._access$dispatch("init$args.([Ljava/lang/Object;)Ljava/lang/Object;", os), null);
        }
        if (change != null) {
            change._access$dispatch("init$body.(Lcom/gardavex/DialogClass;)V", new Object[]{this});
        }
    }

    // Picks the constructor to run from the signature passed in os[0].
    private void init$1(Object[] os, InstantReloadException e) {
        String s = (String) os[0];
        // One known hash re-enters init$0, the other leaves construction as it is, and any other
        // signature throws.
        switch (s.hashCode()) {
            case -2014083841:
                init$0();
                break;
            case -1968665286:
                break;
            default:
                throw new InstantReloadException(String.format("String switch could not find '%s' with hashcode %s in %s",
                        s, Integer.valueOf(s.hashCode()), "com/gardavex/DialogClass"));
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave without a throws clause. The declared
        // RuntimeException is never returned; it only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * These helpers wrap Object's own methods so the static access$super can reach the superclass
     * versions on a given instance.
     */
    private String super$toString() {
        return super.toString();
    }

    private void super$wait(long p0, int p1) throws InterruptedException {
        super.wait(p0, p1);
    }

    private void super$finalize() throws Throwable {
        super.finalize();
    }

    private void super$notify() {
        super.notify();
    }

    private void super$wait(long p0) throws InterruptedException {
        super.wait(p0);
    }

    private void super$notifyAll() {
        super.notifyAll();
    }

    private Class super$getClass() {
        return super.getClass();
    }

    private void super$wait() throws InterruptedException {
        super.wait();
    }

    private int super$hashCode() {
        return super.hashCode();
    }

    private boolean super$equals(Object p0) {
        return super.equals(p0);
    }

    /**
     * Object.clone throws CloneNotSupportedException here because DialogClass does not implement
     * Cloneable.
     */
    private Object super$clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
