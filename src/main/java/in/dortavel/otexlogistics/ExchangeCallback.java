/*
 * A generic callback: T is the parsed reply type, and failures arrive as APIException.
 */
package in.dortavel.otexlogistics;

import in.dortavel.otexlogistics.service.APIException;

/**
 * Result of an ExchangeService call: the parsed response, or the failure as an APIException.
 */
public interface ExchangeCallback<T> {

    void onResponse(T response);

    void onFailure(APIException error);
}
