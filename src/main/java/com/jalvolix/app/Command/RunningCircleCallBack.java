/*
 * Callback interface that receives one progress value of type T.
 */
package com.jalvolix.app.Command;

public interface RunningCircleCallBack<T> {

    void onProgressUpdate(T t);
}
