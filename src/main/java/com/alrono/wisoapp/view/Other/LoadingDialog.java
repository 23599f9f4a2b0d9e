/*
 * Shows and hides two app-wide modal dialogs from static state: a spinner dialog that is reused
 * across calls, and a text dialog that is rebuilt on each call. Each show posts a delayed runnable
 * on one shared Handler, and that runnable dismisses its own dialog once the timeout has passed.
 * Before posting, a new show removes the previous pending runnable of the same kind. The show
 * overloads all funnel into the four-argument form, which defaults to no listener and a 5000 ms
 * timeout. Every context passed in is cast to Activity before use.
 */
package com.alrono.wisoapp.view.Other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import com.directau.fyndralert.R;

public class LoadingDialog
{
    /**
     * One Handler posts both kinds of timeout, so removeCallbacks must name the exact runnable to
     * cancel.
     */
    private static Handler handler = new Handler();
    /**
     * The loading dialog's timeout; the text dialog's is dismissTextTask, so dismiss() cancels
     * only its own.
     */
    private static Runnable dismissTask;
    private static Runnable dismissTextTask;
    private static Dialog dialog;
    private static Dialog textDialog;

    private static Runnable createDismissWaitingTextTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                LoadingDialog.dismissWaitingText();
            }
        };
    }

    /**
     * timeout is in milliseconds; zero or below leaves the spinner up until dismiss() is called.
     */
    private static void scheduleDismiss(int timeout)
    {
        // An earlier show's timeout is dropped, so it cannot close this one early.
        handler.removeCallbacks(dismissTask);
        if (timeout > 0)
        {
            dismissTask = createDismissTask();
            handler.postDelayed(dismissTask, timeout);
        }
    }

    private static Runnable createDismissTask()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                LoadingDialog.dismiss();
            }
        };
    }

    /**
     * Same scheme as scheduleDismiss, but on dismissTextTask, so the two dialogs' timeouts never
     * cancel each other.
     */
    private static void scheduleDismissWaitingText(int timeout)
    {
        handler.removeCallbacks(dismissTextTask);
        if (timeout > 0)
        {
            dismissTextTask = createDismissWaitingTextTask();
            handler.postDelayed(dismissTextTask, timeout);
        }
    }

    /**
     * Nulls dialog so the next show builds a fresh Dialog from that call's context, and removes
     * any pending timeout so it cannot fire later; with nothing shown it only clears the timeout.
     */
    public static void dismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        handler.removeCallbacks(dismissTask);
        dismissTask = null;
    }



    /**
     * textDialog is cleared only when it is showing; a dialog already hidden stays referenced
     * until showTextView replaces it.
     */
    public static void dismissWaitingText()
    {
        if (textDialog != null && textDialog.isShowing())
        {
            textDialog.dismiss();
            textDialog = null;
        }
    }

    public static void show(Context context)
    {
        show(context, null);
    }

    public static void show(Context context, int timeout)
    {
        show(context, null, timeout);
    }

    public static void show(Context context, DialogInterface.OnDismissListener dismissListener)
    {
        show(context, dismissListener, 5000);
    }

    /**
     * Once built, the cached dialog is reused, so its window belongs to the context of the first
     * call after the last dismiss. A non-null listener replaces the earlier one, while null keeps
     * whatever listener was set before.
     */
    public static void show(Context context, DialogInterface.OnDismissListener dismissListener, int timeout)
    {
        // A null context or a finishing Activity makes the call a no-op; a context that is not an
        // Activity throws ClassCastException here.
        if ((context == null) || (((Activity) context).isFinishing()))
        {
            return;
        }
        if (dialog == null)
        {
            dialog = new Dialog(context, R.style.WaitingDialog);
            dialog.setContentView(R.layout.waiting_view);
        }

        if (dismissListener != null)
        {
            dialog.setOnDismissListener(dismissListener);
        }
        // The timeout counts from now; for example, show(context) reaches here with 5000, so the
        // spinner closes after five seconds unless dismissed sooner.
        scheduleDismiss(timeout);
        dialog.show();
    }

    /**
     * Shows str in its own dialog, apart from the spinner; a timeout of zero or below keeps it up
     * until dismissWaitingText runs.
     */
    public static void showTextView(Context context, String str, DialogInterface.OnDismissListener dismissListener, int timeout)
    {
        if ((context == null) || (((Activity) context).isFinishing()))
        {
            return;
        }
        // A text dialog still showing is closed first; each call builds a new dialog.
        dismissWaitingText();
        textDialog = new Dialog(context, R.style.TextDialog);
        textDialog.setContentView(R.layout.waiting_text);
        TextView textView = (TextView) textDialog.findViewById(R.id.waiting_textView);
        textView.setText(str);
        if (dismissListener != null)
        {
            textDialog.setOnDismissListener(dismissListener);
        }
        scheduleDismissWaitingText(timeout);
        textDialog.show();
    }
}
