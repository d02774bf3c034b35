/*
 * Wraps one camera's CGI interface over HTTP. Each query method first checks that no tracked
 * request is running and that an address is set, then builds a request through buildRequest and
 * hands it to an HttpUrlConnection together with a completion delegate. That delegate turns the
 * reply into a typed response object and posts it to the caller's Handler. Non-null credentials
 * are added to the query string of each request. When the ppack flag is set, the whole path is
 * encrypted into one ppack parameter, upload bodies for firmware and htmls are encrypted, and each
 * reply body is decrypted before parsing. All queries except queryDecoder share the single _con
 * slot, so a second call while one is running is refused with code 1.
 */
package com.zentaro.ipcviewer.common.communications;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.compat.CompletionWrapper;
import com.zentaro.ipcviewer.common.compat.HttpRequest;
import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.compat.HttpUrlConnection;
import com.zentaro.ipcviewer.common.compat.HttpUrlDelegate;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.model.AlarmSettings;
import com.zentaro.ipcviewer.common.model.CameraUser;
import com.zentaro.ipcviewer.common.model.DateSettings;
import com.zentaro.ipcviewer.common.model.FtpSettings;
import com.zentaro.ipcviewer.common.model.HeadSettings;
import com.zentaro.ipcviewer.common.model.MailSettings;
import com.zentaro.ipcviewer.common.model.ScheduleDay;
import com.zentaro.megracloud.jni.FrontendAuxiliary;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamOpenCb;
import com.zentaro.megracloud.jni.FrontendAuxiliaryEnvStreamProcessCb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * One instance serves one camera endpoint; address, flags and credentials are set in the
 * constructor, while _con and the two crypto fields change during use.
 */
public class Connection {

    // running request
    private HttpUrlConnection _con;

    // server access credential
    private String _serverAddress;
    /**
     * Selects the https or http scheme in buildRequest; nothing else in this class depends on it.
     */
    private boolean _serverTls;
    /**
     * When true, buildRequest replaces the path with its encrypted ppack form, the two upgrade
     * methods encrypt their multipart body, and each completion handler decrypts the reply body
     * before wrapping it.
     */
    private boolean _serverPpack;
    /**
     * This and the next two values go into the query of each request as user, pwd and ssoticket; a
     * null value simply leaves that parameter out.
     */
    private String _authUsername;
    private String _authPassword;
    private String _authAccessTicket;

    /**
     * Return slot for the EnvStreamOpen callback; encrypt and decrypt reset it, let the callback
     * fill it, and read it back within the same call.
     */
    private int _cryptoStreamIdentifier;
    /**
     * Index 0 receives the consumed input length and index 1 the produced output length from the
     * EnvStreamProcess callback; only index 1 is used, to size the returned array.
     */
    private int[] _cryptoStreamLengths;

    /**
     * Stores the values as given without checks; a null or empty address is only rejected later,
     * per request, by ensureHasAddress posting code 3.
     */
    public Connection(String serverAddress, boolean serverTls, boolean serverPpack, String authUsername, String authPassword, String authAccessTicket) {
        _serverAddress = serverAddress;
        _serverTls = serverTls;
        _serverPpack = serverPpack;
        _authUsername = authUsername;
        _authPassword = authPassword;
        _authAccessTicket = authAccessTicket;
    }

    /**
     * Callers can use this to abort the tracked request. Each tracked completion handler calls it
     * first, so the slot is already free when the delegate runs and that delegate can start the
     * next query. Untracked queryDecoder requests are not reachable from here.
     */
    public void cancel() {
        if (_con != null) {
            _con.cancel();
        }
        // The slot is cleared even when it was already null, so repeated calls are harmless.
        this._con = null;
    }

    /**
     * Adds the credentials to the caller's table, which stays modified after the call. It then
     * joins scheme, address, "/" + page and the encoded pairs, optionally encrypts the path, and
     * attaches the header and body. Hashtable iteration order is not defined, so the order of
     * pairs in the URL can differ between calls. No network work happens here; the returned
     * request is only sent once a query hands it to HttpUrlConnection.
     */
    public HttpRequest buildRequest(String page, Hashtable<String, String> parameter, String contentType, byte[] content) {
        // guard
        if (page == null) throw new NullPointerException();
        // Hashtable also rejects null values, so every value a caller puts into this table must be
        // non-null or put throws NullPointerException before any request is built.
        if (parameter == null) throw new NullPointerException();

        // add authentification parameter
        if (_authUsername != null) {
            // These null checks are required because Hashtable.put throws NullPointerException on
            // a null value; a missing credential is left out rather than sent empty.
            parameter.put("user", _authUsername);
        }

        if (_authPassword != null) {
            parameter.put("pwd", _authPassword);
        }

        if (_authAccessTicket != null) {
            parameter.put("ssoticket", _authAccessTicket);
        }

        // create request
        String server = "";
        String path = "";

        // - server
        if (_serverTls) {
            // The address is inserted verbatim, so anything after the host, such as a :8080 port,
            // passes into the URL unchanged.
            server = String.format("https://%s", _serverAddress);
        } else {
            server = String.format("http://%s", _serverAddress);
        }

        // - path and query
        path = String.format("/%s", page);
        boolean firstParam = true;

        for (String key: parameter.keySet()) {
            // either add parameter separator (&) or question mark (?)
            if (firstParam) {
                path += "?";
            } else {
                path += "&";
            }

            // add escaped name value pair
            String value = parameter.get(key);

            // Keys are appended without encoding, so they must already be URL-safe; every key used
            // in this class is a plain ASCII identifier.
            path += key;
            path += "=";
            // URLEncoder turns a space into + and non-ASCII characters into UTF-8 percent escapes,
            // so "ä" becomes %C3%A4 and "&" becomes %26, keeping values from splitting the query.
            path += urlEncode(value);

            firstParam = false;
        }

        // - encrypt
        if (_serverPpack) {
            String ppack = "";

            try {
                byte[] ppackasciiraw = path.getBytes("UTF-8");
                byte[] ppackbase64raw = encrypt(ppackasciiraw);
                // NO_WRAP keeps the Base64 text on one line, because a line break cannot appear
                // inside a URL.
                ppack = String.format("/~~~?ppack=%s", Base64.encodeToString(ppackbase64raw, Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required of every Java platform, so this branch is not expected
                // to run; if it did, ppack would remain empty and so would the path.
                e.printStackTrace();
            }

            path = ppack;
        }

        // The URL joins server and path by plain concatenation; path always begins with "/" in
        // both the plain and the ppack forms.
        String url = server + path;

        // debug (page only, the query carries credentials)
        Log.d(Connection.class.getName(), String.format("new request: %s", String.format("/%s", page)));

        // return http request
        Hashtable<String, String> header = new Hashtable<String, String>();
        HttpRequest request;

        // Without a content type, the content argument is ignored and no header is set; with one,
        // the header and the body go in together, and the body is passed exactly as the caller
        // built it, already encrypted for the upgrade methods.
        if (contentType == null) {
            request = new HttpRequest(url, header, null);
        }
        else {
            header.put("Content-Type", contentType);
            request = new HttpRequest(url, header, content);
        }

        return request;
    }

    /**
     * Sends only the credentials to the root page "/" and wraps the reply in
     * ConnectionPpackResponse. The same pattern is used by every tracked query below: guard, busy
     * check, address check, build, track in _con, and report through the Handler.
     */
    public void queryPpack(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        // The busy check runs before the address check. Either failure posts its response to
        // target and returns, so the delegate is always notified through the Handler, never
        // synchronously on the calling thread.
        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        // buildRequest adds the credentials to this fresh table, and ppack encryption of the path
        // happens inside that call.
        HttpRequest request = buildRequest("", parameter, null, null);
        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                // Clearing the slot before posting lets the delegate start another tracked query
                // without being refused as busy.
                cancel();

                // send
                if (response == null) {
                    // A null response means no reply at all was obtained; it is reported as code
                    // 4, and no decryption is attempted.
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionPpackResponse(4)));
                } else {
                    if (_serverPpack) {
                        // The body is decrypted in place before the response object is built, so
                        // the response classes always parse plaintext whatever the ppack setting.
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionPpackResponse(response)));
                }
            }
        });
    }

    /**
     * Fetches snapshot.cgi with credentials only and delivers the reply, decrypted when ppack is
     * on, as ConnectionSnapshotResponse, or as code 4 when no reply arrives.
     */
    public void querySnapshot(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        HttpRequest request = buildRequest("snapshot.cgi", parameter, null, null);
        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionSnapshotResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionSnapshotResponse(response)));
                }
            }
        });
    }

    /**
     * Requests get_status.cgi with credentials only; the reply becomes ConnectionStatusResponse,
     * and a missing reply gives code 4.
     */
    public void queryStatus(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_status.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionStatusResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate,new  ConnectionStatusResponse(response)));
                }
            }
        });
    }

    /**
     * Requests get_push.cgi with credentials only and wraps the reply in ConnectionPushResponse.
     */
    public void queryPush(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_push.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionPushResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionPushResponse(response)));
                }
            }
        });
    }

    /**
     * Sends the stored credentials to check_user.cgi; ConnectionCheckUserResponse receives the
     * reply, so this is the call that lets the camera judge the configured user and password.
     */
    public void queryUser(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("check_user.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionCheckUserResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionCheckUserResponse(response)));
                }
            }
        });
    }

    /**
     * Requests get_timezones.cgi with credentials only; the reply is parsed by
     * ConnectionTimezoneResponse.
     */
    public void queryTimezones(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_timezones.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionTimezoneResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionTimezoneResponse(response)));
                }
            }
        });
    }

    /**
     * Reads get_camera_params.cgi and wraps the reply in ConnectionImageResponse; querySetImage
     * below writes single values through camera_control.cgi.
     */
    public void queryImage(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_camera_params.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionImageResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionImageResponse(response)));
                }
            }
        });
    }

    /**
     * Has no busy check and does not touch _con, so it can run while a tracked query is in flight,
     * and several calls can overlap. The command is sent verbatim as a decimal string to
     * decoder_control.cgi.
     */
    public void queryDecoder(final Handler target, final CompletionDelegate delegate, int command) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        // Example: command 25 produces the pair command=25 next to the credentials.
        parameter.put("command", Integer.toString(command));

        HttpRequest request = buildRequest("decoder_control.cgi", parameter, null, null);

        // Sent beside a running request, so it is not kept in _con, where that request's
        // completion would cancel it, and its own completion leaves that request alone.
        new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                // send
                if (response == null) {
                    // This completion handler does not call cancel(), so a tracked request in _con
                    // keeps its slot whatever this reply does.
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Writes ptz_patrol_rate through set_misc.cgi as a tracked request; the value goes out as a
     * decimal string without range checks.
     */
    public void querySpeed(final Handler target, final CompletionDelegate delegate, int value) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        parameter.put("ptz_patrol_rate", Integer.toString(value));

        HttpRequest request = buildRequest("set_misc.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Lists recordings through get_recorder_list.cgi and wraps the reply in
     * ConnectionRecorderResponse.
     */
    public void queryRecorderList(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_recorder_list.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionRecorderResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionRecorderResponse(response)));
                }
            }
        });
    }

    /**
     * Uses recorder_control.cgi, where this method sends command 1 for start and 2 for stop;
     * queryRecorderFileDelete sends 3 with a file and queryRecorderDeleteMemoryCard sends 4.
     */
    public void queryRecording(final Handler target, final CompletionDelegate delegate, boolean start) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        // Example: start false sends command=2.
        parameter.put("command", start ? "1" : "2");

        HttpRequest request = buildRequest("recorder_control.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Posts the raw bytes as the request body with Content-Type audio/x-raw. Only the path is
     * encrypted in ppack mode; unlike the upgrade methods, this body is sent as given.
     */
    public void queryPlaySound(final Handler target, byte[] content, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (content == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        // The empty table still receives the credentials inside buildRequest, so the query carries
        // authentication while the body carries audio.
        HttpRequest request = buildRequest("play_sound.cgi", parameter, "audio/x-raw", content);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * The filename is URL-encoded by buildRequest together with command=3, so a name containing
     * spaces or slashes arrives as a single parameter value.
     */
    public void queryRecorderFileDelete(final Handler target, final CompletionDelegate delegate, String filename) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();
        // This check matters because Hashtable.put below would otherwise throw on a null filename.
        if (filename == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        // The pair command=4 is sent with no file parameter, unlike command=3 in
        // queryRecorderFileDelete.
        parameter.put("command", "3");
        parameter.put("file", filename);

        HttpRequest request = buildRequest("recorder_control.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    public void queryRecorderDeleteMemoryCard(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        parameter.put("command", "4");

        HttpRequest request = buildRequest("recorder_control.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    // settings queries
    public void queryGetParams(final Handler target, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        // Reads get_params.cgi with credentials only and wraps the reply in
        // ConnectionParamsResponse; the set methods below each write one group of these settings.
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();
        HttpRequest request = buildRequest("get_params.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionParamsResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionParamsResponse(response)));
                }
            }
        });
    }

    /**
     * Flattens the alarm settings into 49 pairs for set_alarm.cgi, with booleans as "1" or "0" and
     * numbers as decimal strings. alarm is not null-checked, so a null argument throws
     * NullPointerException at the first getter, after the busy and address checks have passed.
     */
    public void querySetAlarm(final Handler target, final CompletionDelegate delegate, AlarmSettings alarm) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("motion_armed", alarm.getUseMotion() ? "1" : "0");
        parameter.put("motion_compensation", alarm.getUseMotionCompensation() ? "1" : "0");
        parameter.put("motion_sensitivity", Integer.toString(alarm.getMotionSensitivity()));
        parameter.put("motion_section_enabled", alarm.getUseMotionSection() ? "1" : "0");
        // toIntArray is called again for each row; the array must hold at least six entries, rows
        // 0 to 5, or indexing throws ArrayIndexOutOfBoundsException.
        parameter.put("motion_section_row_0", Integer.toString(alarm.getMotionSections().toIntArray()[0]));
        parameter.put("motion_section_row_1", Integer.toString(alarm.getMotionSections().toIntArray()[1]));
        parameter.put("motion_section_row_2", Integer.toString(alarm.getMotionSections().toIntArray()[2]));
        parameter.put("motion_section_row_3", Integer.toString(alarm.getMotionSections().toIntArray()[3]));
        parameter.put("motion_section_row_4", Integer.toString(alarm.getMotionSections().toIntArray()[4]));
        parameter.put("motion_section_row_5", Integer.toString(alarm.getMotionSections().toIntArray()[5]));
        parameter.put("sound_armed", alarm.getUseSound() ? "1" : "0");
        parameter.put("sound_sensitivity", Integer.toString(alarm.getSoundSensitivity()));
        parameter.put("loginfailure_armed", alarm.getUseLoginFailure() ? "1" : "0");
        parameter.put("input_armed", alarm.getUseExternAlarm() ? "1" : "0");
        parameter.put("input_level", alarm.getExternLevel() ? "1" : "0");
        parameter.put("output_linkage", alarm.getUseSignalExternAlarm() ? "1" : "0");
        parameter.put("output_level", alarm.getSignalExternLevel() ? "1" : "0");
        parameter.put("mail_linkage", alarm.getUseSendingToMail() ? "1" : "0");
        parameter.put("ftp_linkage", alarm.getUseSendingToFtp() ? "1" : "0");
        parameter.put("ftp_duration", Integer.toString(alarm.getSendingFtpInterval()));
        parameter.put("http_linkage", alarm.getUseSendingToHttp() ? "1" : "0");
        // getHttpUrl must not return null, since Hashtable rejects null values; its text is
        // URL-encoded as one value, so its own ? and & characters are escaped.
        parameter.put("http_url", alarm.getHttpUrl());
        parameter.put("push_linkage", alarm.getUsePush()? "1" : "0");
        parameter.put("recorder_linkage", alarm.getUseRecorder() ? "1" : "0");
        parameter.put("recorder_duration", Integer.toString(alarm.getRecorderDuration()));
        parameter.put("scheduler_enabled", alarm.getUseSchedule() ? "1" : "0");
        // getTimetableInt is indexed as [day][slot]. Each of the seven days sends slots 0 to 2, so
        // each day row needs at least three integers, and the ScheduleDay constants must be valid
        // first indices.
        parameter.put("scheduler_sun_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SUN][0]));
        parameter.put("scheduler_sun_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SUN][1]));
        parameter.put("scheduler_sun_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SUN][2]));
        parameter.put("scheduler_mon_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.MON][0]));
        parameter.put("scheduler_mon_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.MON][1]));
        parameter.put("scheduler_mon_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.MON][2]));
        parameter.put("scheduler_tue_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.TUE][0]));
        parameter.put("scheduler_tue_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.TUE][1]));
        parameter.put("scheduler_tue_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.TUE][2]));
        parameter.put("scheduler_wed_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.WED][0]));
        parameter.put("scheduler_wed_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.WED][1]));
        parameter.put("scheduler_wed_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.WED][2]));
        parameter.put("scheduler_thu_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.THU][0]));
        parameter.put("scheduler_thu_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.THU][1]));
        parameter.put("scheduler_thu_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.THU][2]));
        parameter.put("scheduler_fri_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.FRI][0]));
        parameter.put("scheduler_fri_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.FRI][1]));
        parameter.put("scheduler_fri_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.FRI][2]));
        parameter.put("scheduler_sat_0", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SAT][0]));
        parameter.put("scheduler_sat_1", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SAT][1]));
        parameter.put("scheduler_sat_2", Integer.toString(alarm.getSchedule().getTimetableInt()[ScheduleDay.SAT][2]));
        parameter.put("inhibition", Integer.toString(alarm.getInhibition()));
        // The table is complete at this point; buildRequest adds the credentials to the same
        // table.
        parameter.put("pir_armed", alarm.getUsePir() ? "1" : "0");

        HttpRequest request;
        request = buildRequest("set_alarm.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Sends 11 FTP fields plus 21 schedule integers to set_ftp.cgi. ftp and its string getters
     * (server, username, password, path, filename) must be non-null, because Hashtable.put rejects
     * null values.
     */
    public void querySetFtp(final Handler target, final CompletionDelegate delegate, FtpSettings ftp) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("enabled", ftp.getUseFtp() ? "1" : "0");
        // The FTP password is sent as an ordinary query value; it is hidden only when ppack mode
        // encrypts the path.
        parameter.put("server", ftp.getServer());
        parameter.put("port", Integer.toString(ftp.getPort()));
        parameter.put("username", ftp.getUsername());
        parameter.put("password", ftp.getPassword());
        parameter.put("mode", Integer.toString(ftp.getTransferMode()));
        parameter.put("dir", ftp.getPath());
        parameter.put("filename", ftp.getFilename());
        parameter.put("periodic_enabled", ftp.getUseInterval() ? "1" : "0");
        parameter.put("periodic_interval", Integer.toString(ftp.getInterval()));
        parameter.put("scheduler_enabled", ftp.getUseSchedule() ? "1" : "0");

        // The schedule layout matches querySetAlarm: seven days with three integers each, indexed
        // by the ScheduleDay constants.
        parameter.put("scheduler_sun_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SUN][0]));
        parameter.put("scheduler_sun_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SUN][1]));
        parameter.put("scheduler_sun_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SUN][2]));

        parameter.put("scheduler_mon_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.MON][0]));
        parameter.put("scheduler_mon_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.MON][1]));
        parameter.put("scheduler_mon_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.MON][2]));

        parameter.put("scheduler_tue_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.TUE][0]));
        parameter.put("scheduler_tue_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.TUE][1]));
        parameter.put("scheduler_tue_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.TUE][2]));

        parameter.put("scheduler_wed_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.WED][0]));
        parameter.put("scheduler_wed_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.WED][1]));
        parameter.put("scheduler_wed_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.WED][2]));

        parameter.put("scheduler_thu_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.THU][0]));
        parameter.put("scheduler_thu_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.THU][1]));
        parameter.put("scheduler_thu_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.THU][2]));

        parameter.put("scheduler_fri_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.FRI][0]));
        parameter.put("scheduler_fri_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.FRI][1]));
        parameter.put("scheduler_fri_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.FRI][2]));

        parameter.put("scheduler_sat_0", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SAT][0]));
        parameter.put("scheduler_sat_1", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SAT][1]));
        parameter.put("scheduler_sat_2", Integer.toString(ftp.getSchedule().getTimetableInt()[ScheduleDay.SAT][2]));

        HttpRequest request;
        request = buildRequest("set_ftp.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Sends SMTP settings plus twelve fixed mail texts to set_mail.cgi; mail and each string it
     * returns must be non-null.
     */
    public void querySetMail(final Handler target, final CompletionDelegate delegate, MailSettings mail) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("enabled", mail.getSmtpUse() ? "1" : "0");
        parameter.put("server", mail.getServer());
        parameter.put("port", Integer.toString(mail.getPort()));
        // With authentication off, empty username and password are sent rather than omitted, so
        // the request always carries both keys.
        parameter.put("username", mail.getAuthUse() ? mail.getUsername() : "");
        parameter.put("password", mail.getAuthUse() ? mail.getPassword() : "");
        // The key is tls, but the value is the encryption type number from getEncType, sent as a
        // decimal string.
        parameter.put("tls", Integer.toString(mail.getEncType()));
        parameter.put("sender", mail.getSender());
        // Receivers 0 to 3 map to receiver1 to receiver4; getReceiverByIndex must return a
        // non-null string for each index, empty if unused.
        parameter.put("receiver1", mail.getReceiverByIndex(0));
        parameter.put("receiver2", mail.getReceiverByIndex(1));
        parameter.put("receiver3", mail.getReceiverByIndex(2));
        parameter.put("receiver4", mail.getReceiverByIndex(3));
        parameter.put("inet_ip", mail.getSendIp() ? "1" : "0");
        // text_customize is always 1, and the subject and body texts that follow come from the
        // app's string resources through Branding, in the current locale.
        parameter.put("text_customize", "1");
        parameter.put("text_motionsubject", Branding.getString(R.string.smtp_locTextMotionSubject));
        parameter.put("text_motionbody", Branding.getString(R.string.smtp_locTextMotionBody));
        parameter.put("text_testsubject", Branding.getString(R.string.smtp_locTextTestSubject));
        parameter.put("text_testbody", Branding.getString(R.string.smtp_locTextTestBody));
        parameter.put("text_addresssubject", Branding.getString(R.string.smtp_locTextAddressSubject));
        parameter.put("text_addressbody", Branding.getString(R.string.smtp_locTextAddressBody));
        parameter.put("text_externalsubject", Branding.getString(R.string.smtp_locTextExternalSubject));
        parameter.put("text_externalbody", Branding.getString(R.string.smtp_locTextExternalBody));
        parameter.put("text_soundsubject", Branding.getString(R.string.smtp_locTextSoundSubject));
        parameter.put("text_soundbody", Branding.getString(R.string.smtp_locTextSoundBody));
        parameter.put("text_loginfailuresubject", Branding.getString(R.string.smtp_locTextLoginFailureSubject));
        parameter.put("text_loginfailurebody", Branding.getString(R.string.smtp_locTextLoginFailureBody));

        HttpRequest request = buildRequest("set_mail.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Sends time zone name, NTP switch and NTP server to set_datetime.cgi; all three strings must
     * be non-null.
     */
    public void querySetDate(final Handler target, final CompletionDelegate delegate, DateSettings date) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("tzname", date.getTzName());
        parameter.put("ntp_enabled", date.getUseNtp() ? "1" : "0");
        parameter.put("ntp_server", date.getServer());

        HttpRequest request = buildRequest("set_datetime.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Uploads content as a multipart body to upgrade_firmware.cgi. The order is to wrap first,
     * then encrypt in ppack mode, so the multipart framing ends up inside the ciphertext, while
     * the header still names the boundary.
     */
    public void queryUpgradeFirmware(final Handler target, byte[] content, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();
        if (content == null) throw new NullPointerException();


        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        // wrapMultipart returns an empty array if building fails, so the request is still sent and
        // only the camera's reply reveals the problem.
        byte [] multipartContent = wrapMultipart(content, "FWUPDATE");

        if(_serverPpack){
            // encrypt sizes its output from the native reported length, so the sent body is
            // usually not the same length as the wrapped input.
            multipartContent = encrypt(multipartContent);
        }

        // The boundary in this header must match the FWUPDATE string passed to wrapMultipart, or
        // the multipart body cannot be parsed.
        HttpRequest request = buildRequest("upgrade_firmware.cgi", parameter, "multipart/form-data; boundary=FWUPDATE", multipartContent);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Same flow as queryUpgradeFirmware, aimed at upgrade_htmls.cgi; it reuses the FWUPDATE
     * boundary and encrypts the wrapped body in ppack mode.
     */
    public void queryUpgradeHtmls(final Handler target, byte[] content, final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();
        if (content == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        // The boundary string here and in the Content-Type below must stay identical.
        byte [] multipartContent = wrapMultipart(content, "FWUPDATE");

        // encript if neccessary
        if(_serverPpack){
            multipartContent = encrypt(multipartContent);
        }

        // The path also goes through ppack encryption inside buildRequest, so in that mode both
        // URL and body are encrypted.
        HttpRequest request = buildRequest("upgrade_htmls.cgi", parameter, "multipart/form-data; boundary=FWUPDATE", multipartContent);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    // settings queries
    public void querySetHead(final Handler target, final CompletionDelegate delegate, HeadSettings head) {
        // guard
        if (target == null) throw new NullPointerException();
        // Writes the preset, the manual speed and the LED switch through set_head.cgi; head is not
        // null-checked, so a null value fails at the first getter.
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("preset", Integer.toString(head.getPreSet()));
        parameter.put("speed_manual", Integer.toString(head.getManualSpeed()));
        parameter.put("led", head.getEnableLED() ? "1" : "0");

        HttpRequest request = buildRequest("set_head.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Sends one numeric parameter and its value to camera_control.cgi, both as decimal strings. No
     * mapping or range check happens here, so the caller picks the param code.
     */
    public void querySetImage(final Handler target, final CompletionDelegate delegate, int param, int value) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("param", Integer.toString(param));
        parameter.put("value", Integer.toString(value));

        HttpRequest request = buildRequest("camera_control.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }

    /**
     * Writes slot 1 with the given user and sends blank values for slots 2 to 8, 24 pairs in all,
     * to set_users.cgi. user is not null-checked, and its name and password must be non-null for
     * Hashtable.put.
     */
    public void querySetUser(final Handler target, CameraUser user,  final CompletionDelegate delegate) {
        // guard
        if (target == null) throw new NullPointerException();
        if (delegate == null) throw new NullPointerException();

        if (ensureNoConnection(target, delegate) == false) {
            return;
        }

        if (ensureHasAddress(target, delegate) == false) {
            return;
        }

        // build request
        Hashtable<String, String> parameter = new Hashtable<String, String>();

        parameter.put("user1", user.get_name());
        parameter.put("pwd1", user.get_password());
        // The permission goes out as a decimal integer; the blank slots below send an empty pri
        // value instead of a number.
        parameter.put("pri1", Integer.toString(user.get_permission()));

        // clear the remaining user slots
        for (int i = 2; i <= 8; i++){
            // Example: i = 2 adds user2, pwd2 and pri2, each empty; the loop runs for 2 through 8,
            // seven slots.
            parameter.put("user" + i, "");
            parameter.put("pwd" + i, "");
            parameter.put("pri" + i, "");
        }

        // These slot keys differ from the user and pwd credential keys that buildRequest adds, so
        // nothing is overwritten.
        HttpRequest request = buildRequest("set_users.cgi", parameter, null, null);

        _con = new HttpUrlConnection(request, new HttpUrlDelegate() {
            @Override
            public void completed(HttpResponse response) {
                cancel();

                // send
                if (response == null) {
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(4)));
                } else {
                    if (_serverPpack) {
                        response.setBody(decrypt(response.getBody()));
                    }

                    // send
                    target.post(CompletionWrapper.wrap(delegate, new ConnectionOkResponse(response)));
                }
            }
        });
    }



    // server access credential accessor
    public String getServerAddress() {
        // Returns the address as passed to the constructor, which may be null or empty; requests
        // reject those cases through ensureHasAddress.
        return this._serverAddress;
    }

    public boolean getServerTls() {
        return this._serverTls;
    }

    /**
     * Reports whether requests from this instance use the encrypted ppack form.
     */
    public boolean getServerPpack() {
        return this._serverPpack;
    }

    public String getUsername() {
        return this._authUsername;
    }

    /**
     * Returns the stored password as given; buildRequest sends it as the pwd parameter.
     */
    public String getPassword() {
        return this._authPassword;
    }

    public String getAccessTicket() {
        return this._authAccessTicket;
    }

    // helpers
    private boolean ensureNoConnection(Handler target, CompletionDelegate delegate) {
        // A fast reply can complete before _con is assigned, so only a running request counts.
        if (this._con != null && this._con.isRunning()) {
            // Busy is reported as code 1 through the Handler, so the caller's delegate still gets
            // a single asynchronous callback for this attempt, and no request is built.
            target.post(CompletionWrapper.wrap(delegate, new ConnectionBaseResponse(1)));
            return false;
        }

        return true;
    }

    /**
     * Treats a null and an empty address alike; either one posts code 3 and stops the query before
     * any request is built.
     */
    private boolean ensureHasAddress(Handler target, CompletionDelegate delegate) {
        if (this._serverAddress == null || this._serverAddress.length() == 0) {
            target.post(CompletionWrapper.wrap(delegate, new ConnectionBaseResponse(3)));
            return false;
        }

        return true;
    }

    /**
     * Falls back to an empty string only if UTF-8 is unsupported, which the Java platform rules
     * out. A null value would make URLEncoder throw, but Hashtable already refuses null values
     * earlier.
     */
    private String urlEncode(String value) {
        String ret = "";

        try {
            ret = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds a single-part multipart/form-data body around the payload. Example with boundary
     * FWUPDATE: the front block is 103 bytes and the back block "\r\n--FWUPDATE--" is 14 bytes, so
     * a 1000-byte payload yields 1117 bytes. Any exception, including a null payload, yields an
     * empty array rather than null.
     */
    private byte[] wrapMultipart(byte[] payload, String boundary) {
        // multipart formatter
        /*
        --BOUNDARY\r\n
        Content-Disposition: form-data; name=upload.bin\r\n
        Content-Type: application/octet-stream\r\n
        \r\n
        PAYLOAD\r\n
        --BOUNDARY--
        */

        int position = 0;
        byte[] ret = null;

        try {
            String formatterFront = String.format("--%s\r\nContent-Disposition: form-data; name=upload.bin\r\nContent-Type: application/octet-stream\r\n\r\n", boundary);
            String formatterBack = String.format("\r\n--%s--", boundary);

            byte[] formatterFrontRaw = formatterFront.getBytes("UTF-8");
            byte[] formatterBackRaw = formatterBack.getBytes("UTF-8");

            // The array is sized exactly to front plus payload plus back, and the three copies
            // below fill it with no gaps, advancing position after each part.
            ret = new byte[formatterFrontRaw.length + payload.length + formatterBackRaw.length];

            System.arraycopy(formatterFrontRaw, 0, ret, position, formatterFrontRaw.length);
            position += formatterFrontRaw.length;

            System.arraycopy(payload, 0, ret, position, payload.length);
            position += payload.length;

            System.arraycopy(formatterBackRaw, 0, ret, position, formatterBackRaw.length);
        }
        catch (Exception e){
            e.printStackTrace();
            // Setting null here sends the failure into the empty-array fallback below, so callers
            // never receive null.
            ret = null;
        }

        if (ret == null) {
            ret = new byte[0];
        }

        return ret;
    }

    /**
     * Runs the native stream sequence: create an environment, open stream type 1, process the
     * whole input, close, then destroy. It returns the first out_len bytes of a buffer sized at
     * input length + 1024. Example: 50 input bytes give a 1074-byte buffer, and a reported out_len
     * of 64 gives a 64-byte result.
     */
    private byte[] encrypt(byte[] plaintext) {
        // init
        _cryptoStreamIdentifier = 0;
        // Resetting both fields keeps values from an earlier encrypt or decrypt out of this call;
        // if a callback never fires, the id stays 0 and the output length stays 0, giving an empty
        // result.
        _cryptoStreamLengths = new int[] {0, 0};

        // The extra 1024 bytes give the native call room for output longer than the input; it must
        // not report more than this buffer's length.
        byte[] ciphertext = new byte[plaintext.length + 1024];

        // operate:
        long env = FrontendAuxiliary.EnvInit(true);

        // Opened with type 1 here and type 2 in decrypt; the id arrives only through the callback.
        FrontendAuxiliary.EnvStreamOpen(env, 1, "", new FrontendAuxiliaryEnvStreamOpenCb() {
            @Override
            public void onEnvStreamOpen(int streamId) {
                _cryptoStreamIdentifier = streamId;
            }
        });

        // _cryptoStreamIdentifier is read as this call is made, so this step depends on the open
        // callback having run inside EnvStreamOpen.
        FrontendAuxiliary.EnvStreamProcess(env, _cryptoStreamIdentifier, plaintext, ciphertext, new FrontendAuxiliaryEnvStreamProcessCb() {
            @Override
            public void onEnvStreamProcess(long in_len, long out_len) {
                _cryptoStreamLengths[0] = (int)in_len;
                // The long lengths are narrowed to int, which is enough because the buffer itself
                // is an int-indexed Java array.
                _cryptoStreamLengths[1] = (int)out_len;
            }
        });

        // The stream is closed and the environment destroyed before collecting, because the copy
        // below reads only the Java buffer and the length field.
        FrontendAuxiliary.EnvStreamClose(env, _cryptoStreamIdentifier);
        FrontendAuxiliary.EnvDestroy(env);

        // collect

        // - truncate memory
        byte[] ret = new byte[_cryptoStreamLengths[1]];
        // If out_len exceeded the buffer length, System.arraycopy would throw
        // IndexOutOfBoundsException; a length within the buffer trims the unused headroom.
        System.arraycopy(ciphertext, 0, ret, 0, ret.length);

        return ret;
    }

    /**
     * Mirror of encrypt with stream type 2. It runs from completion handlers on reply bodies, and
     * the body must be non-null, because its length is read at once. It shares the crypto fields
     * with encrypt, so each call resets them and reads them back before returning.
     */
    private byte[] decrypt(byte[] ciphertext) {
        // init
        _cryptoStreamIdentifier = 0;
        _cryptoStreamLengths = new int[] {0, 0};

        // The output buffer again gets 1024 bytes of headroom over the input length; the plaintext
        // length comes from the process callback.
        byte[] plaintext = new byte[ciphertext.length + 1024];

        // operate
        long env = FrontendAuxiliary.EnvInit(true);

        FrontendAuxiliary.EnvStreamOpen(env, 2, "", new FrontendAuxiliaryEnvStreamOpenCb() {
            @Override
            public void onEnvStreamOpen(int streamId) {
                _cryptoStreamIdentifier = streamId;
            }
        });

        // This step also depends on the open callback having set _cryptoStreamIdentifier during
        // EnvStreamOpen; otherwise the process call receives id 0.
        FrontendAuxiliary.EnvStreamProcess(env, _cryptoStreamIdentifier, ciphertext, plaintext, new FrontendAuxiliaryEnvStreamProcessCb() {
            @Override
            public void onEnvStreamProcess(long in_len, long out_len) {
                _cryptoStreamLengths[0] = (int)in_len;
                _cryptoStreamLengths[1] = (int)out_len;
            }
        });

        FrontendAuxiliary.EnvStreamClose(env, _cryptoStreamIdentifier);
        // The environment is destroyed before collecting, because the result is copied only from
        // the Java buffer.
        FrontendAuxiliary.EnvDestroy(env);

        // collect

        // - truncate memory
        byte[] ret = new byte[_cryptoStreamLengths[1]];
        // Only the reported out_len bytes are copied, so the caller gets a body without trailing
        // buffer space; a reported length of 0 yields an empty body.
        System.arraycopy(plaintext, 0, ret, 0, ret.length);

        return ret;
    }
}
