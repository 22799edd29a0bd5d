package pl.edu.elravia.nlptools;

import org.json.JSONObject;

/**
 * Stan zadania odczytany z odpowiedzi JSON serwera (pola "status" i "value").
 * 
 */
public class Status {

    private String status;
    private String value;

    /**
     * Konstruktor. Odczytuje stan zadania z odpowiedzi JSON.
     * 
     * @param json Odpowiedź serwera w formacie JSON.
     */
    Status(String json) {
        // Both fields are required; a missing "value" or "status" key makes the JSON library
        // throw, so no Status exists with a null state.
        JSONObject resultJSON = new JSONObject(json);
        value = resultJSON.getString("value");
        status = resultJSON.getString("status");  
    }

    /**
     * Czy komunikacja z usługą zakończyła się błędem.
     * 
     * @return Czy zakończyła się błędem.
     */
    public Boolean isError() {
       // Comparison ignores case, so "error" and "Error" also count as an error state.
       return status.equalsIgnoreCase("ERROR"); 
    }

    /**
     * Czy komunikacja z usługą zakończyła się poprawnie.
     * 
     * @return Czy zakończyła się poprawnie.
     */
    public Boolean isReady() {
        return status.equalsIgnoreCase("DONE");
    }

    /**
     * Czy przetwarzanie jest w toku (w kolejce lub przetwarzane).
     *
     * @return Czy przetwarzanie jest w toku.
     */
    public boolean isWaiting() {
        // QUEUE and PROCESSING both mean not finished; any other unknown state is neither waiting,
        // ready nor error.
        return status.equalsIgnoreCase("QUEUE") || status.equalsIgnoreCase("PROCESSING");
    }

    /**
     * Pobiera nazwę stanu zadania.
     * 
     * @return Nazwa stanu zadania
     */
    public String getStatus() {
        return status;
    }

    /**
     * Ustawia nazwę statusu zadania.
     * 
     * @param status Nazwa statusu
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Pobiera rozwiązanie zadania.
     *
     * @return Rozwiązanie zadania
     */
    public String getValue() {
        return value;
    }

    /**
     * Ustawia rozwiązanie zadania.
     * 
     * @param value Rozwiązanie zadania
     */
    public void setValue(String value) {
        this.value = value;
    }
}
