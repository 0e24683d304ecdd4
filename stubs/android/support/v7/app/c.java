/*
 * Stand-in for the support library's shrunk AlertDialog and its builder, which no registry serves
 * under these names. It is the framework's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** The message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The positive button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The negative button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(context);
            dialog.setMessage(message);
            dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
