package com.teltemex.cgphone.provisioning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enum storing the HTTP response codes handled from the provisioning server.
 */
public enum HttpResponseCode {
  ALREADY_ACTIVATED(304),
  WRONG_CODE_OR_FINGERPRINT(403),
  CSR_INVALID(400),
  METHOD_NOT_ALLOWED(405),
  MAX_ATTEMPTS(410),
  BLACKLISTED(423),
  NOT_FOUND(404),
  OK(200);

  /**
   * Maps HTTP code to {@link HttpResponseCode}
   */
  private static final Map<Integer, HttpResponseCode> codeMap = new ConcurrentHashMap<>();

  /*
  Use the map to allow resolving HTTP codes to enum values.
   */
  static {
    for (final HttpResponseCode code : HttpResponseCode.values()) {
      HttpResponseCode.codeMap.put(code.httpCode, code);
    }
  }

  /**
   * Stores the local HTTP code.
   */
  public final int httpCode;

  /**
   * Ctor, exposed for enum initialization.
   *
   * @param httpCode The HTTP response code this values represents
   */
  HttpResponseCode(final int httpCode) {
    this.httpCode = httpCode;
  }

  /**
   * Resolves a HTTP code to the appropriate enum value.
   *
   * @param httpCode The HTTP response code
   * @return instance of {@link HttpResponseCode}, <b>null</b> if none was found.
   */
  public static HttpResponseCode fromHttpCode(final int httpCode) {
    if (HttpResponseCode.codeMap.containsKey(httpCode)) {
      return HttpResponseCode.codeMap.get(httpCode);
    } else {
      return null;
    }
  }
}
