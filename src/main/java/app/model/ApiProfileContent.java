/*
 * Holds an API name; the count argument is not stored, and toString always prints count=0.
 */
package app.model;

public class ApiProfileContent {
    public String APIName=null;

    public ApiProfileContent(String APIName, int count) {
        this.APIName = APIName;
    }

    @Override
    public String toString() {
        return "APIProfileContent{" +
                "APIName='" + APIName + '\'' +
                ", count=0" +
                '}';
    }
}
