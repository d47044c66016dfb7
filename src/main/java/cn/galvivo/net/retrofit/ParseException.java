package cn.galvivo.net.retrofit;

/**
 * The declared response type does not fit the data the server sent (object data for a
 * parameterized type, list data for a non-list type).
 */
public class ParseException extends RuntimeException {
    public ParseException(String message) {
        super(message);
    }
}
