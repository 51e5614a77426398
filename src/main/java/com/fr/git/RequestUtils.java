package com.fr.git;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RequestUtils {

    /**
     * Sends a GET with Basic credentials and returns the body of a 2xx answer. Any other status, or
     * a server that can't be reached, is printed on stderr and gives null.
     */
    public static String request(String username, String password, String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            String credentials = username + ":" + password;
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            int status = conn.getResponseCode();
            if(status / 100 != 2) {
                System.err.println("GET " + url + " answered " + status);
                return null;
            }
            try(InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch(IOException e) {
            System.err.println("GET " + url + " failed: " + e);
            return null;
        }
    }
}
