/*
 * Exposes the server's success flag from a submission reply; nothing in this class writes it.
 */
package in.dortavel.otexlogistics.response;

/**
 * Reply to a result submission.
 */
public class SubmitResultResponse extends BaseResponse {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
