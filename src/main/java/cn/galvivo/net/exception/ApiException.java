package cn.galvivo.net.exception;

/**
 * Ends a Retrofit stream whose response state is not 200; carries that state and the server's msg.
 */
public class ApiException extends RuntimeException {

    private final int state;

    public ApiException(int state, String msg) {
        super(msg);
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
