/*
 * Runs one HTTP exchange on its own thread and reports the result to its TextMetrics owner. start
 * picks a POST to the enrollment URL expecting 45 bytes, or a GET to the time URL expecting 8. run
 * then sends the request, fills the buffer and calls onResponse or onCancel. close releases the
 * streams and clears started, so start can launch another thread.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {
	TextMetrics owner;
	private boolean started = false;
    public boolean post;
	private String url = null;
	private byte[] requestBody = null;
	private byte[] responseBuffer = null;
	private InputStream input = null;
	private OutputStream output = null;
	private HttpConnection connection = null;
	
	public HttpTask(TextMetrics tm) { owner = tm; }
	
    public final void start(boolean post) {
        if (!started) {
	    	started = true; this.post = post;
	    	if (this.post) {
	    		url = TextMetrics.enrollUrl; responseBuffer = new byte[45];
	    	} else {
            	url = TextMetrics.timeUrl; responseBuffer = new byte[8];
	    	}
	    	new Thread(this).start();
		}
    }
	
    public final void run() {
		// A body built once is kept across close, so later posts resend it without running Crypto
		// again.
		if (this.post && requestBody == null) {
			Crypto.begin(TextMetrics.buildKey());
			Thread.yield();
			
			// Wait until the request data is ready, or give up when the owner is in state 3
			while (Crypto.getState() != 12) {
				if (owner.state == 3) {
					return;
				}
				Thread.yield();
			}
			requestBody = buildRequest();
		}
		
		try {
	    	connection = (HttpConnection) Connector.open(url);
	    	if (post)
	    		connection.setRequestMethod(HttpConnection.POST);
			else connection.setRequestMethod(HttpConnection.GET);
	    	connection.setRequestProperty("Content-type", "application/octet-stream");
			
	    	if (post) {
	    		output = connection.openOutputStream();
		    	output.write(requestBody);
		    	output.flush();
			}
	    	
	    	// A status other than OK cancels without reading the body, and close still runs
	    	// afterwards.
	    	if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
	    		owner.onCancel(this);
			} else {
		    	input = connection.openInputStream();
	
		    	int length = responseBuffer.length, offset = 0, nread = 0;
		    	// Reads until exactly length bytes have arrived, for example 45 bytes delivered as
		    	// 30 then 15. An early end of stream throws, so onCancel is called instead.
		    	do { if ((nread = input.read(responseBuffer, offset, length - offset)) < 0) {
		    		throw new Exception();
		    	} } while ((offset += nread) < length);
		    	
	    		owner.onResponse(this, responseBuffer);
	    	}
		} catch (Exception e) {
    		owner.onCancel(this);
		}

    	close();
    }
	
    public final void close() {
    	if (input != null) {
    		try { input.close(); } catch (Exception e) { }
        }
    	// Close output stream	
    	if (output != null) {
    		try { output.close(); } catch (Exception e) { }
        }
    	if (connection != null) {
    		try { connection.close(); } catch (Exception e) { }
        }
	
    	// Release objects
    	responseBuffer = null;
    	connection = null;
    	input = null;
    	
    	started = false;
    }
	
    private static byte[] buildRequest() {
		return Crypto.result();
    }
}
