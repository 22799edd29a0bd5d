package pl.edu.elravia.nlptools;

/**
 * Wyjątek reprezentujący błąd wykonania usługi.
 * 
 */
public class NLPToolException extends Exception {

    /**
     * Konstruktor domyślny wyjątku.
     */
    public NLPToolException() {
    }

    /**
     * Konstruktor wyjątku ustawiający także opis błędu.
     *
     * @param txt Opis błędu wyjątku.
     */
    public NLPToolException(String txt) {
        // The message is passed to Exception, so getMessage() returns it.
        super(txt);
    }
}
