/*
 * Callback through which a background task hands back its integer result.
 */
package com.briretor.coolreport.tasks;

public interface AsyncResponse {
    
	void processFinish(int output);
}
