package com.ralnotec;

/**
 * operate runs on a worker thread. updateUI and handleErrorInUI run on the UI thread.
 */
public abstract class Task<Input, Output> {
    private boolean cancel = false;

    /**
     * thực hiện hàm cần implement
     */
    public abstract Output operate(Input... params) throws Exception;

    /**
     * thực thi trên ui
     */
    public abstract void updateUI(Output result);

    /**
     * sử lý lỗi trong UI thread
     */
    public boolean handleErrorInUI(Throwable ex) {
        // Returning true stops the error from reaching Invoker's shared error handler.
        return false;
    }

    protected void onTaskCanceled() {
        // When cancelling is not supported, isCancelled stays false even after the AsyncTask is
        // cancelled.
        if (supportCancel()) {
            cancel = true;
        }
    }

    public boolean isCancelled() {
        return cancel;
    }

    /**
     * hiển thị khi tải ở trên màn hình,đc sử dụng progressdialog hiển thị
     */
    public String getDescription() {
        return null;
    }

    /**
     * Cho phép hủy hay không
     */
    protected boolean supportCancel() {
        return false;
    }
}
