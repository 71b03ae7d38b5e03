// Stand-in for the recaptcha base library's client interface: starts a session and runs a check, each answered by a task.
package com.google.android.gms.recaptchabase;

import com.google.android.gms.tasks.Task;

public interface RecaptchaBaseClient {
    Task<InitResult> init(InitRequest request);

    Task<ExecuteResult> execute(ExecuteRequest request);
}
