/*
 * Shares one Gson instance among all replies that extend this class.
 */
package in.dortavel.otexlogistics.response;

import com.google.gson.Gson;

/**
 * Base of the service replies; gson reads them.
 */
public class BaseResponse {

    public static Gson gson = new Gson();
}
