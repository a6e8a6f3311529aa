/*
 * Builds the argument Bundle for an error or warning dialog, holding a "title" and a "message"
 * string read from the app's resources. Each failure builder picks its message the same way:
 * errorKind 0 branches on the HTTP status (400 or 403) and then on an additional code, errorKind 1
 * picks the resource named socket, and any other errorKind picks the generic "other" text. The
 * title depends only on which operation failed. All failure builders finish in makeArgsFailed, so
 * every bundle uses the same two keys.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.os.Bundle;

import java.net.HttpURLConnection;

import jp.co.telvezo.redhorse.R;

/**
 * Stateless holder of static builders; every method takes a Context only to resolve string
 * resources.
 */
public class DialogMessageHelper {

    /**
     * No status or additional code is consulted here: errorKind 1 picks the socket text and every
     * other value, 0 included, picks the "other" text.
     */
    public static Bundle makeArgsForFcmFailed(Context context, int errorKind) {
        return makeArgsFailed(
                context.getString(R.string.err_reg_fcm_title),
                errorKind == 1 ?
                        context.getString(R.string.err_reg_fcm_socket) :
                        context.getString(R.string.err_reg_fcm_other));
    }

    /**
     * Example: errorKind 0, status 400, additionalCode 3407 gives err_login_400_3407; the same
     * status with an unlisted code such as 3999 gives err_login_400_other.
     */
    public static Bundle makeArgsForLoginFailed(Context context, int errorKind, int statusCode, int additionalCode) {
        String message;
        if (errorKind == 0) {
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                if (additionalCode == 3402) {
                    message = context.getString(R.string.err_login_400_3402);
                } else if (additionalCode == 3403) {
                    message = context.getString(R.string.err_login_400_3403);
                } else if (additionalCode == 3407) {
                    message = context.getString(R.string.err_login_400_3407);
                } else if (additionalCode == 3408) {
                    message = context.getString(R.string.err_login_400_3408);
                } else {
                    message = context.getString(R.string.err_login_400_other);
                }
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 always gets the one message; additionalCode is not looked at for it.
                message = context.getString(R.string.err_login_403);
            } else {
                // Any status other than 400 or 403 shares its text with the unknown-errorKind
                // case.
                message = context.getString(R.string.err_login_other);
            }
        } else if (errorKind == 1) {
            // With errorKind 1 the status and additional code are ignored.
            message = context.getString(R.string.err_login_socket);
        } else {
            message = context.getString(R.string.err_login_other);
        }
        return makeArgsFailed(context.getString(R.string.err_login_title), message);
    }

    /**
     * Only a 400 is split by additional code here; a 403 or any other status falls through to
     * err_api_key_other.
     */
    public static Bundle makeArgsForApiKeyFailed(Context context, int errorKind, int statusCode, int additionalCode) {
        String message;
        if (errorKind == 0) {
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                if (additionalCode == 3000) {
                    message = context.getString(R.string.err_api_key_400_3000);
                } else if (additionalCode == 4001) {
                    message = context.getString(R.string.err_api_key_400_4001);
                } else {
                    message = context.getString(R.string.err_api_key_400_other);
                }
            } else {
                // Same resource as the final else, so an unlisted status and an unlisted errorKind
                // look alike to the user.
                message = context.getString(R.string.err_api_key_other);
            }
        } else if (errorKind == 1) {
            message = context.getString(R.string.err_api_key_socket);
        } else {
            message = context.getString(R.string.err_api_key_other);
        }
        return makeArgsFailed(context.getString(R.string.err_api_key_title), message);
    }

    /**
     * Same layout as the API-key builder plus a 403 branch with its own code table (1000, 1001,
     * other).
     */
    public static Bundle makeArgsForRegisterDeviceFailed(Context context, int errorKind, int statusCode, int additionalCode) {
        String message;
        if (errorKind == 0) {
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                if (additionalCode == 3000) {
                    message = context.getString(R.string.err_reg_dev_400_3000);
                } else if (additionalCode == 4001) {
                    message = context.getString(R.string.err_reg_dev_400_4001);
                } else {
                    message = context.getString(R.string.err_reg_dev_400_other);
                }
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // The 403 codes are matched separately from the 400 codes, so 1000 under a 400
                // would land on err_reg_dev_400_other.
                if (additionalCode == 1000) {
                    message = context.getString(R.string.err_reg_dev_403_1000);
                } else if (additionalCode == 1001) {
                    message = context.getString(R.string.err_reg_dev_403_1001);
                } else {
                    message = context.getString(R.string.err_reg_dev_403_other);
                }
            } else {
                message = context.getString(R.string.err_reg_dev_other);
            }
        } else if (errorKind == 1) {
            message = context.getString(R.string.err_reg_dev_socket);
        } else {
            message = context.getString(R.string.err_reg_dev_other);
        }
        return makeArgsFailed(context.getString(R.string.err_reg_dev_title), message);
    }
    /**
     * Takes no errorKind, so only the status decides: 400 and 403 are split by additional code and
     * any other status, zero included, gives err_sprt_req_rj_other.
     */
    public static Bundle makeArgsForRequestRejectFailed(Context context, int statusCode, int additionalCode) {
        String message;
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            if (additionalCode == 3000) {
                message = context.getString(R.string.err_sprt_req_rj_400_3000);
            } else if (additionalCode == 3001) {
                message = context.getString(R.string.err_sprt_req_rj_400_3001);
            } else if (additionalCode == 4001) {
                message = context.getString(R.string.err_sprt_req_rj_400_4001);
            } else if (additionalCode == 4003) {
                message = context.getString(R.string.err_sprt_req_rj_400_4003);
            } else if (additionalCode == 5000) {
                message = context.getString(R.string.err_sprt_req_rj_400_5000);
            } else if (additionalCode == 5001) {
                message = context.getString(R.string.err_sprt_req_rj_400_5001);
            } else {
                message = context.getString(R.string.err_sprt_req_rj_400_other);
            }
        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            if (additionalCode == 1000) {
                message = context.getString(R.string.err_sprt_req_rj_403_1000);
            } else if (additionalCode == 1001) {
                message = context.getString(R.string.err_sprt_req_rj_403_1001);
            } else {
                message = context.getString(R.string.err_sprt_req_rj_403_other);
            }
        } else {
            message = context.getString(R.string.err_sprt_req_rj_other);
        }
        return makeArgsFailed(context.getString(R.string.err_sprt_req_rj_title), message);
    }

    /**
     * Same 400 and 403 code tables as makeArgsForRequestRejectFailed, with errorKind checked first
     * so errorKind 1 picks the socket text before the status is read.
     */
    public static Bundle makeArgsForResponseRejectFailed(Context context, int errorKind, int statusCode, int additionalCode) {
        String message;
        if (errorKind == 0) {
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                if (additionalCode == 3000) {
                    message = context.getString(R.string.err_sprt_res_rj_400_3000);
                } else if (additionalCode == 3001) {
                    message = context.getString(R.string.err_sprt_res_rj_400_3001);
                } else if (additionalCode == 4001) {
                    message = context.getString(R.string.err_sprt_res_rj_400_4001);
                } else if (additionalCode == 4003) {
                    message = context.getString(R.string.err_sprt_res_rj_400_4003);
                } else if (additionalCode == 5000) {
                    message = context.getString(R.string.err_sprt_res_rj_400_5000);
                } else if (additionalCode == 5001) {
                    message = context.getString(R.string.err_sprt_res_rj_400_5001);
                } else {
                    message = context.getString(R.string.err_sprt_res_rj_400_other);
                }
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if (additionalCode == 1000) {
                    message = context.getString(R.string.err_sprt_res_rj_403_1000);
                } else if (additionalCode == 1001) {
                    message = context.getString(R.string.err_sprt_res_rj_403_1001);
                } else {
                    message = context.getString(R.string.err_sprt_res_rj_403_other);
                }
            } else {
                message = context.getString(R.string.err_sprt_res_rj_other);
            }
        } else if (errorKind == 1) {
            message = context.getString(R.string.err_sprt_res_rj_socket);
        } else {
            message = context.getString(R.string.err_sprt_res_rj_other);
        }
        return makeArgsFailed(context.getString(R.string.err_sprt_res_rj_title), message);
    }

    /**
     * Returns a bundle only when errorKind is 0 and the status is 403, and null in every other
     * case, so a caller must check for null before showing anything.
     */
    public static Bundle makeArgsForFileUploadError(Context context, int errorKind, int statusCode, int additionalCode) {
        if (errorKind == 0 && statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            String message;
            if (additionalCode == 1000) {
                message = context.getString(R.string.err_file_upload_403_1000);
            } else if (additionalCode == 1001) {
                message = context.getString(R.string.err_file_upload_403_1001);
            } else {
                message = context.getString(R.string.err_file_upload_403_other);
            }
            // The title comes from the API-key title resource, not from a file-upload one.
            return makeArgsFailed(context.getString(R.string.err_api_key_title), message);
        }
        return null;
    }

    /**
     * Fixed title and message with no error inputs; it writes the same keys as makeArgsFailed, so
     * the same dialog can read either bundle.
     */
    public static Bundle makeArgsForOtherUsersCacheWarning(Context context) {
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.other_users_cache_warning_title));
        args.putString("message", context.getString(R.string.other_users_cache_warning_message));
        return args;
    }

    /**
     * Shared end of every failure builder; a new builder should call this so the key names stay
     * the same everywhere.
     */
    private static Bundle makeArgsFailed(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        return args;
    }
}
