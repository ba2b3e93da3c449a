// Stand-in for Google Sign-In, a sign-in service with no server here. The sign-in screen's result
// intent carries the account as the extras "id_token" and "email", or a failure as "status_code".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.hasExtra("status_code") || !data.hasExtra("id_token")) {
            int code = data == null ? CommonStatusCodes.ERROR : data.getIntExtra("status_code", CommonStatusCodes.ERROR);
            return Tasks.forException(new ApiException(new Status(code)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("id_token"), data.getStringExtra("email")));
    }
}
