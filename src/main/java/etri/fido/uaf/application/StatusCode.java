/*
 * Maps UAF server status codes to short English text. Most of the codes reuse an HTTP status
 * meaning plus 1000, for example 1404 for Not Found.
 */
package etri.fido.uaf.application;

/**
 * UAF 서버 상태 코드(UAF 1.0 application API)의 설명.
 */
public class StatusCode {

	public static String getStatusMessage(int statusCode) {
		switch (statusCode) {
		case 1200: return "OK";
		case 1202: return "Accepted";
		case 1400: return "Bad Request";
		case 1401: return "Unauthorized";
		case 1403: return "Forbidden";
		case 1404: return "Not Found";
		case 1408: return "Request Timeout";
		case 1480: return "Unknown AAID";
		case 1481: return "Unknown KeyID";
		case 1490: return "Channel Binding Refused";
		case 1491: return "Request Invalid";
		case 1492: return "Unacceptable Authenticator";
		case 1493: return "Revoked Authenticator";
		case 1494: return "Unacceptable Key";
		case 1495: return "Unacceptable Algorithm";
		case 1496: return "Unacceptable Attestation";
		case 1500: return "Internal Server Error";
		// Any unlisted code, such as 1201 or 0, reaches this default case, which appends the
		// number: "Unknown status code 1201".
		default: return "Unknown status code " + statusCode;
		}
	}
}
