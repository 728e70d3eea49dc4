/*
 * Fetches a JSON object for a given date from a fixed Alfresco web script over HTTPS with basic
 * credentials, returning null whenever the request or parsing fails.
 */
package cz.zallavia.importcul;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class CULClient {
	
	/**
	 * Sends a GET with date as the query parameter, with credentials applied to any realm on that
	 * host at port 443. Returns null on a non-200 status, an unparsable body or any other
	 * exception, and releases the connection in every case. The body is decoded with the platform
	 * default charset.
	 */
	public JSONObject httpClient(String date) {
	
		HttpClient objHttpClient = new HttpClient();
		
		GetMethod objGetMethod = new GetMethod("https://repo-test.example/alfresco/service/cul"); 
		objGetMethod.setQueryString(new NameValuePair[] {
			      new NameValuePair("date", date)
			    });
		
		Credentials defaultcreds = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"); 
		objHttpClient.getState().setCredentials(  
		                    new AuthScope("repo-test.example", 443, AuthScope.ANY_REALM), defaultcreds);  
		
		JSONObject object;
		
		try {
			
			int statusCode = objHttpClient.executeMethod(objGetMethod);
			
			if (statusCode != HttpStatus.SC_OK) { 
			      System.err.println("Method invocation failed: " 
			    		  + objGetMethod.getStatusLine());
			      return null;
			}
			    
		    //Read the response body.
		    byte[] responseBody = objGetMethod.getResponseBody();
		    //Deal with the response.
		    //Use caution: ensure correct character encoding and is not binary data
		    String returnString =  new String(responseBody);
		     
	        
	        try {
	            object = new JSONObject(returnString);
	           
	        } catch (JSONException e) {
	            e.printStackTrace();
	            return null;
	        }
		  
		} catch (Exception e) {
			e.printStackTrace();
			 return null;
		}finally {
			objGetMethod.releaseConnection();
		}
		return object;
		
	}
}
