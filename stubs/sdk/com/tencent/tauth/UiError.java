// Stand-in for the Tencent QQ Open SDK (com.tencent.tauth.UiError): a failed QQ request.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
    public String errorDetail;
}
