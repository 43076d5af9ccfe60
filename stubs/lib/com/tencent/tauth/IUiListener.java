/*
 * Stand-in for the QQ open SDK's sign-in service (not served by any registry): the listener that
 * receives a login or a user-info answer.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
