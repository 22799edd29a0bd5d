/*
 * Checked exception that carries only a message string, with no cause.
 */
package pl.edu.elravia.nlpengine;

public class NLPEngineException extends Exception {

    public NLPEngineException(String msg) {
        super(msg);
    }
}
