package com.ralnotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import com.valmerel.ICancelableTask;
import com.valmerel.IProgressWatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Lớp thực thi task bất đồng bộ
 * 1. Thực hiện task
 * 2. Cập nhập UI
 * 3. Nếu lỗi thì có xử lỗi không thì xử lỗi mặc định
 * 4. Giúp cập nhập linh hoạt thông báo cho popup
 */
public class Invoker {
    /**
     * Khai báo giao diện xử lý lỗi, được gọi nếu ko xử lỗi được
     */
    public static interface IErrorHandle {
        /**
         * phương thức xử lỗi được phép sử dụng cập nhập ui
         */
        public void handle(Throwable error);
    }

    /**
     * Shared by every task. It runs on the UI thread only when the task's own handleErrorInUI
     * returns false. If it is unset, such errors are dropped.
     */
    private static IErrorHandle errorHandle;

    public static void setErrorHandle(IErrorHandle errorHandle) {
        Invoker.errorHandle = errorHandle;
    }

    /**
     * Đỗ message ra progress dialog
     */
    public static void publishMessage(final String mes, Activity context) {
        // Does nothing when no dialog is showing. The text is posted to the UI thread, so this may
        // be called from operate on the worker thread.
        if (currentProgressDialog != null) {
            final TextView message = (TextView) currentProgressDialog.findViewById(android.R.id.message);
            if (message != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.setText(mes);
                    }
                });
            }
        }
    }

    /**
     * Thực thi task kèm progress dialog hiển thị trên activity
     */
    public static <Input, Output> ICancelableTask invoke(Task<Input, Output> task, Context context, Input... params) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Activity activity = (Activity) context;
        ProgressWatcher watcher = new ProgressWatcher(task, activity);
        // Called on the UI thread, execute runs onPreExecute and shows the dialog before invoke
        // returns. The cancelable task is attached only after that, which is why the cancel
        // listener checks it for null.
        ICancelableTask cancelableTask = invoke(task, watcher, params);
        watcher.setCancelableTask(cancelableTask);
        return cancelableTask;
    }

    /**
     * Only one dialog is tracked for all tasks. Starting another task dismisses the current one.
     */
    private static ProgressDialog currentProgressDialog;

    /**
     * đóng progress dialog hiện tại nếu có
     */
    static void dissmisDialog() {
        if (currentProgressDialog != null) {
            currentProgressDialog.dismiss();
            currentProgressDialog = null;
        }
    }

    /**
     * Phương thức này được sử dụng chính để thực thi task
     *
     * @param task      : task sẽ được thực hiện
     * @param watcher   : màn hình mè bên ngoài - Để loading
     * @param params    : Đầu vào
     * @param <Input>   kiểu đầu vào
     * @param <Output>  Đầu ra
     * @return khi trả về
     */
    public static <Input, Output> ICancelableTask invoke(final Task<Input, Output> task, final IProgressWatcher watcher, Input... params) {
        AsyncTask<Input, Void, Output> asyncTask = new AsyncTask<Input, Void, Output>() {
            private Throwable error = null;

            @Override
            protected void onPreExecute() {
                if (watcher != null) {
                    watcher.onTaskBegins();
                }
            }

            @Override
            protected Output doInBackground(Input... params) {
                Output result = null;
                try {
                    // The Task's own flag is checked once before operate. It does not stop operate
                    // once it is running.
                    if (!task.isCancelled()) {
                        result = task.operate(params);
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return result;
            }

            /**
             * Cập nhập dữ liệu vào ui
             * 1.watcher != null thì sẽ thực hiện
             */
            @Override
            protected void onPostExecute(Output result) {
                // The dialog is closed before updateUI or error handling, so they can show a new
                // one.
                if (watcher != null) {
                    watcher.onTaskEnds();

                }
                if (!task.isCancelled()) {
                    if (error != null) {
                        if (!task.handleErrorInUI(error)) {
                            if (errorHandle != null) {
                                errorHandle.handle(error);
                            }
                        }
                    } else {
                        task.updateUI(result);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                // After cancel, AsyncTask calls this instead of onPostExecute, so the watcher is
                // ended here. Task's flag is set only when the task supports cancelling.
                if (watcher != null) {
                    watcher.onTaskEnds();
                }
                task.onTaskCanceled();
            }
        };
        ICancelableTask cancelableTask = new ICancelableTask() {

            @Override
            public boolean finish() {
                return asyncTask.getStatus() == AsyncTask.Status.FINISHED;
            }

            @Override
            public void cancel() {
                // true also interrupts the worker thread if operate is running.
                asyncTask.cancel(true);
            }

            @Override
            public boolean isCancelled() {
                return asyncTask.isCancelled();
            }
        };
        execute(asyncTask, params);
        return cancelableTask;
    }

    private static <Input> void execute(AsyncTask<Input, ?, ?> task, Input... params) {
        // Before Honeycomb, execute already ran tasks on a pool. From Honeycomb on, execute runs
        // them one by one, so executeOnExecutor with THREAD_POOL_EXECUTOR is used to run them side
        // by side. Both are looked up by reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            try {
                Method m = AsyncTask.class.getMethod("executeOnExecutor", Executor.class, Object[].class);

                Object executor = AsyncTask.class.getField("THREAD_POOL_EXECUTOR")
                        .get(null);

                // params is passed whole as the Object[] varargs argument of executeOnExecutor.
                m.invoke(task, executor, params);

            } catch (NoSuchMethodException e) {

                // Reflection failures are rethrown unchecked to the caller of invoke.
                throw new RuntimeException("Unexpected NoSuchMethodException", e);

            } catch (NoSuchFieldException e) {

                throw new RuntimeException("Unexpected NoSuchFieldException", e);

            } catch (IllegalAccessException e) {

                throw new RuntimeException("Unexpected IllegalAccessException",
                        e);

            } catch (InvocationTargetException e) {

                throw new RuntimeException(
                        "Unexpected InvocationTargetException", e);
            }
        }
    }

    static class ProgressWatcher implements IProgressWatcher {
        Task<?, ?> task;
        Activity activity;
        ICancelableTask cancelableTask;

        public ProgressWatcher(Task<?, ?> task, Activity activity) {
            this.task = task;
            this.activity = activity;
        }

        public void setCancelableTask(ICancelableTask cancelableTask) {
            this.cancelableTask = cancelableTask;
        }

        /**
         * task chuẩn bị chạy, hiển thị progress dialog trên activity
         */
        @Override
        public void onTaskBegins() {
            dissmisDialog();
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog can be cancelled by the user only when supportCancel is true. A
                    // task that has already finished is not cancelled, but the dialog is still
                    // closed.
                    if (task.supportCancel()) {
                        if (cancelableTask != null) {
                            if (!cancelableTask.finish()) {
                                cancelableTask.cancel();
                            }
                        }
                    }
                    dissmisDialog();
                }
            };
            String description;
            if (task.getDescription() == null) {
                description = "Đang tải...";
            } else {
                description = task.getDescription();
            }
            // No dialog is shown on a finishing activity, since showing a window there can fail.
            // The task still runs.
            if (!activity.isFinishing()) {
                currentProgressDialog = ProgressDialog.show(activity, null, description, true, task.supportCancel(), onCancelListener);
            }

        }

        @Override
        public void onTaskEnds() {
            dissmisDialog();
        }

        @Override
        public void onInfo(String msg) {
        }
    }
}
