package com.teltemex.cgphone.provisioning;

import com.teltemex.cgphone.provisioning.payload.ProvisioningData;
import com.teltemex.cgphone.provisioning.payload.ServerFingerprint;
import com.teltemex.cgphone.provisioning.tls.PermissiveHostnameVerifier;
import com.teltemex.cgphone.provisioning.tls.Tls12SocketFactory;
import com.dorsarex.logging.Log2;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implementation of client logic for communicating with the provisioning server.
 */
public final class ProvisioningClient {

  protected final String serverAddress;
  protected HttpsURLConnection connection;
  ServerFingerprint serverFingerprint;
  ProvisioningData provisioningData;
  protected Certificate[] serverCertificates = new Certificate[]{};
  String caCertificate = "";
  String clientCertificate = "";

  /**
   * Ctor.
   *
   * @param serverAddress Server address to provision against.
   */
  public ProvisioningClient(final String serverAddress) {
    this.serverAddress = serverAddress;
  }

  /**
   * URL-encodes the given parameter.
   * @param param param
   * @return encoded param, the unchanged param if encoding failed
   */
  private static String encodeParam(final String param) {
    String encoded = param;
    try {
      encoded = URLEncoder.encode(param, "utf-8");
    } catch (final UnsupportedEncodingException e) {
      Log2.error("Provisioning", "Unsupported Encoding utf-8");
      Log2.logThrowable(e);
    }
    return encoded;
  }

  private static HttpsURLConnection openConnection(final URL url) throws IOException {
    final Tls12SocketFactory socketFactory;
    try {
      socketFactory = new Tls12SocketFactory();
    } catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {
      Log2.error("Provisioning", "Unable to establish own trust manager!");
      Log2.logThrowable(e1);
      return null;
    }

    final HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
    httpsConnection.setHostnameVerifier(new PermissiveHostnameVerifier());
    httpsConnection.setSSLSocketFactory(socketFactory);
    return httpsConnection;
  }

  /**
   * Initiates request and returns response from the provisioning server.
   *
   * @param clientFingerprint client fingerprint that should be used for the current session.
   * @return response code of the server, null if the code is unknown.
   * @throws IOException if an IO error occurred during session handling.
   */
  public final HttpResponseCode authenticate(final String clientFingerprint) throws IOException {
    Log2.debug("Provisioning", "Step 1/5: Server Authentication");

    HttpResponseCode responseCode = null;
    int code;
    InputStreamReader reader;
    String method;
    URL endPoint;
    String path = "/api/v1/provisioning";
    path += String.format("?clientFingerprint=%s", encodeParam(clientFingerprint));

    method = "GET";
    endPoint = new URL(String.format("https://%s%s", this.serverAddress, path));
    Log2.debug("Provisioning", String.format("Running %s request on %s", method, endPoint.toString()));

    this.connection = openConnection(endPoint);
    this.connection.setDoOutput(false);
    this.connection.setRequestMethod(method);

    code = this.connection.getResponseCode();

    responseCode = HttpResponseCode.fromHttpCode(code);

    Log2.info("Provisioning", String.format("Response code: %d", code));

    this.serverCertificates = this.connection.getServerCertificates();

    switch (code) {
      case HttpURLConnection.HTTP_OK:
      default:
        if (code == HttpURLConnection.HTTP_OK) {
          reader = new InputStreamReader(this.connection.getInputStream(), Charset.defaultCharset());
          this.serverFingerprint = new Gson().fromJson(reader, ServerFingerprint.class);
        } else {
          Log2.info("Provisioning", String.format("Provisioning server responded with %d %s",
                  code,
                  this.connection.getResponseMessage()));
        }
        break;
    }
    this.connection.disconnect();

    return responseCode;
  }

  /**
   * Retrieves the provisioning data from the provisioning server.
   *
   * @param activationFingerprint Activation fingerprint for the current session.
   * @return response code of the server, null if the code is unknown.
   * @throws IOException if an IO error occurred during session handling.
   */
  public final HttpResponseCode fetchProvisioningData(final String activationFingerprint)
          throws IOException {
    Log2.debug("Provisioning", "Step 2/5: Retrieve Configuration");

    HttpResponseCode responseCode = null;
    int code;
    InputStreamReader reader;
    String method;
    URL endPoint;
    String path = String.format("/api/v1/provisioning/%s", encodeParam(activationFingerprint));

    method = "GET";
    endPoint = new URL(String.format("https://%s%s", this.serverAddress, path));
    Log2.debug("Provisioning", String.format("Running %s request on %s", method, endPoint.toString()));

    this.connection = openConnection(endPoint);
    this.connection.setDoOutput(false);
    this.connection.setRequestMethod(method);

    code = this.connection.getResponseCode();
    responseCode = HttpResponseCode.fromHttpCode(code);
    Log2.info("Provisioning", String.format("Response code: %d", code));

    this.serverCertificates = this.connection.getServerCertificates();

    switch (code) {
      case HttpURLConnection.HTTP_OK:
      default:
        if (code == HttpURLConnection.HTTP_OK) {
          reader = new InputStreamReader(this.connection.getInputStream(), Charset.defaultCharset());
          this.provisioningData = new Gson()
                  .fromJson(reader, ProvisioningData.class);
          this.connection.disconnect();
        } else {
          Log2.info("Provisioning", String.format("Provisioning server responded with %d %s",
                  code,
                  this.connection.getResponseMessage()));
          this.connection.disconnect();
        }
        break;
    }

    return responseCode;
  }

  /**
   * Downloads the provisioning server's CA certificate.
   *
   * @param activationFingerprint Activation fingerprint for the current session.
   * @return response code of the server, null if the code is unknown.
   * @throws IOException if an IO error occurred during session handling.
   */
  public final HttpResponseCode fetchCaCertificate(final String activationFingerprint)
          throws IOException {
    Log2.debug("Provisioning", "Step 3/5: Retrieve Server CA certificate");

    HttpResponseCode responseCode = null;
    int code;
    BufferedReader bufferedReader;
    StringWriter out;
    InputStreamReader reader;
    String method;
    URL endPoint;
    String message;
    String path = String.format("/api/v1/provisioning/%s/certificate", encodeParam(activationFingerprint));

    method = "GET";
    endPoint = new URL(String.format("https://%s%s", this.serverAddress, path));
    Log2.debug("Provisioning", String.format("Running %s request on %s", method, endPoint.toString()));

    this.connection = openConnection(endPoint);
    this.connection.setDoOutput(false);
    this.connection.setRequestMethod(method);

    code = this.connection.getResponseCode();
    responseCode = HttpResponseCode.fromHttpCode(code);
    Log2.info("Provisioning", String.format("Response code: %d", code));

    this.serverCertificates = this.connection.getServerCertificates();

    switch (code) {
      case HttpURLConnection.HTTP_OK:
      default:
        if (code == HttpURLConnection.HTTP_OK) {
          reader = new InputStreamReader(this.connection.getInputStream(), Charset.defaultCharset());
          bufferedReader = new BufferedReader(reader);

          out = new StringWriter(1024);

          while ((message = bufferedReader.readLine()) != null) {
            out.write(message);
            out.write('\n');
          }
          bufferedReader.close();

          out.flush();
          out.close();
          this.connection.disconnect();
          this.caCertificate = out.toString();
        } else {
          Log2.info("Provisioning", String.format("Provisioning server responded with %d %s",
                  code,
                  this.connection.getResponseMessage()));
          this.connection.disconnect();
        }
        break;
    }

    return responseCode;
  }

  /**
   * Posts a new Certificate Signing Request (CSR) to the provisioning server to issue a certificate
   * from the CSR.
   *
   * @param activationFingerprint Activation fingerprint for the current session.
   * @param clientCsr             Certificate Signing Request to send to the provisioning server.
   * @return response code of the server, null if the code is unknown.
   * @throws IOException if an IO error occurred during session handling.
   */
  public final HttpResponseCode postCsr(
          final String activationFingerprint,
          final String clientCsr) throws IOException {
    Log2.debug("Provisioning", "Step 4/5: Post Client Certificate");

    HttpResponseCode responseCode = null;
    int code;
    BufferedReader bufferedReader;
    StringWriter stringWriter;
    InputStreamReader reader;
    String method;
    URL endPoint;
    String message;
    String path = String.format("/api/v1/provisioning/%s/certificate", encodeParam(activationFingerprint));

    method = "POST";
    endPoint = new URL(String.format("https://%s%s", this.serverAddress, path));
    Log2.debug("Provisioning", String.format("Running %s request on %s", method, endPoint.toString()));

    String params;
    // Prepare CSR for transfer to server
    params = String.format("csr=%s", URLEncoder.encode(clientCsr, "UTF-8"));
    final int length = params.getBytes(Charset.defaultCharset()).length;

    this.connection = openConnection(endPoint);
    this.connection.setRequestMethod(method);
    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    this.connection.setRequestProperty("Content-Length", Integer.toString(length));
    this.connection.setRequestProperty("Content-Language", "en-US");
    this.connection.setUseCaches(false);
    this.connection.setDoInput(true);
    this.connection.setDoOutput(true);

    Log2.debug("Provisioning", String.format("POST content:%n" +
                    "Content-Type: application/x-www-form-urlencoded%n" +
                    "Content-Length: application/x-www-form-urlencoded%n" +
                    "Content-Length: %d%n" +
                    "Content-Language: en-US%n" +
                    "%s",
            length, params));

    //Send Request
    final DataOutputStream oos = new DataOutputStream(this.connection.getOutputStream());
    oos.writeBytes(params);
    oos.flush();
    oos.close();

    code = this.connection.getResponseCode();
    responseCode = HttpResponseCode.fromHttpCode(code);
    Log2.info("Provisioning", String.format("Response code: %d", code));

    this.serverCertificates = this.connection.getServerCertificates();

    switch (code) {
      case HttpURLConnection.HTTP_OK:
      default:
        if (code == HttpURLConnection.HTTP_OK) {
          reader = new InputStreamReader(this.connection.getInputStream(), Charset.defaultCharset());
          bufferedReader = new BufferedReader(reader);

          stringWriter = new StringWriter(1024);

          while ((message = bufferedReader.readLine()) != null) {
            stringWriter.write(message);
            stringWriter.write('\n');
          }
          bufferedReader.close();

          stringWriter.flush();
          stringWriter.close();
          this.clientCertificate = stringWriter.toString();
          Log2.debug("Provisioning", String.format("Got client cert: %s", this.clientCertificate));
          this.connection.disconnect();
        } else {
          Log2.info("Provisioning", String.format("Provisioning server responded with %d %s",
                  code,
                  this.connection.getResponseMessage()));
          this.connection.disconnect();
        }
        break;
    }

    return responseCode;
  }

  /**
   * Marks provisioning as successful on server side.
   *
   * @param activationFingerprint Activation fingerprint for the current session.
   * @return response code of the server, null if the code is unknown.
   * @throws IOException if an IO error occurred during session handling.
   */
  public final HttpResponseCode confirmActivation(final String activationFingerprint)
          throws IOException {
    Log2.debug("Provisioning", "Step 5/5: Confirm Provisioning Success");

    HttpResponseCode responseCode = null;
    int code;
    String method;
    URL endPoint;
    String path = String.format("/api/v1/provisioning/%s", encodeParam(activationFingerprint));

    method = "PUT";
    endPoint = new URL("https://"
            + this.serverAddress
            + path);

    Log2.debug("Provisioning", String.format("Running %s request on %s", method, endPoint.toString()));

    this.connection = openConnection(endPoint);
    this.connection.setDoOutput(false);
    this.connection.setRequestMethod(method);

    code = this.connection.getResponseCode();
    responseCode = HttpResponseCode.fromHttpCode(code);
    Log2.info("Provisioning", String.format("Response code: %d", code));

    this.serverCertificates = this.connection.getServerCertificates();

    switch (code) {
      case HttpURLConnection.HTTP_OK:
      default:
        if (code != HttpURLConnection.HTTP_OK) {
          Log2.info("Provisioning", String.format("Provisioning server responded with %d %s",
                  code,
                  this.connection.getResponseMessage()));
        }
        this.connection.disconnect();
        break;
    }

    return responseCode;
  }

  /**
   * Returns certificates received from the provisioning server in the last request.
   *
   * @return array containing the server's certificates, empty array if no request has run yet.
   */
  public final Certificate[] getServerCertificates() {
    return this.serverCertificates;
  }
}
