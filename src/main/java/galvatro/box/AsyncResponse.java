/*
 * Single-method callback that receives a reply as one string.
 */
package galvatro.box;

// Receives the reply of an HttpClient request on the main thread
public interface AsyncResponse {
    void ProcessFinish(String output);
}
