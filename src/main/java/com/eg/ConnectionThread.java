/*
 * Performs one HTTP exchange on a background daemon thread. All constructors except the
 * no-argument one store the connection and payload and start the thread at once, and the caller
 * polls the public done flag, then reads code and data. run may first write a request body, which
 * is either UTF-8 text lines or Java-serialized objects, gzip-compressed when asked, and then
 * connects. On HTTP 200 it fills data from the reply, read as serialized objects, as text lines,
 * or as one ArrayList from a gzip body. A failure leaves code at 0 with done set.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ConnectionThread extends Thread {
    /**
     * Process-wide switch shared by all instances; this class only clears it, in
     * readGzipDataFromStream, and once cleared it stays false.
     */
    public static boolean useGzip = true;
    private HttpURLConnection con;
    private String caller = null;
    /**
     * isObjectStream picks the request body format (serialized objects versus text lines);
     * respObjectStream picks how a non-gzip reply is read and equals isObjectStream unless a
     * constructor takes it separately.
     */
    private boolean isObjectStream = false;
    private boolean isGzip = false;
    /**
     * done, code and data are the results the caller reads from another thread; code 0 means the
     * exchange failed before or while obtaining a response code.
     */
    public boolean done = false;
    public int code = 0;
    public ArrayList data = null;
    /**
     * input is written either as one serialized object or as one text line per element, while
     * inputList is written element by element in both modes.
     */
    private ArrayList input = null;
    private Object[] inputList = null;
    private String whoIs = null;
    /**
     * Stays false in the no-argument constructor and in the two constructors that take no payload;
     * run then writes nothing and goes straight to getResponseCode, which opens the connection
     * itself.
     */
    private boolean haveToConnect = false;
    private boolean sendEncryptedText = false;
    private boolean respObjectStream = false;
    /**
     * 1 means the reply body is read on HTTP 200; any other value records only the response code.
     */
    private int readOutput = 1;

    /**
     * Sets neither a connection nor a payload and does not start the thread; it is also the only
     * constructor that names the thread.
     */
    public ConnectionThread() {
        setName("ConnectionThread");
        setDaemon(true);
    }

    public ConnectionThread(HttpURLConnection con, boolean isObjectStream) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        setDaemon(true);
        this.start();
    }

    /**
     * caller only labels failure messages printed to standard output; when it is null, failures
     * show only as stack traces.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String caller) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        this.caller = caller;
        respObjectStream = isObjectStream;
        setDaemon(true);
        this.start();
    }

    /**
     * The list is copied into an array here, so later changes by the caller do not alter what is
     * sent; each element is written separately.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, ArrayList list) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        if (list != null) {
            inputList = new Object[list.size()];
            for (int i = 0; i < inputList.length; i++) {
                inputList[i] = list.get(i);
            }
        }
        this.whoIs = null;
        setDaemon(true);
        this.start();
    }

    /**
     * readOutput other than 1 skips reading the reply body and leaves data as an empty list.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, ArrayList list, int readOutput) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        if (list != null) {
            inputList = new Object[list.size()];
            for (int i = 0; i < inputList.length; i++) {
                inputList[i] = list.get(i);
            }
        }
        setDaemon(true);
        this.readOutput = readOutput;
        this.start();
    }

    /**
     * whoIs is written first and then input; in object mode input is serialized as one ArrayList.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, ArrayList input) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        this.input = input;
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, ArrayList input, int readOutput) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        this.input = input;
        this.whoIs = whoIs;
        setDaemon(true);
        this.readOutput = readOutput;
        this.start();
    }

    /**
     * With isGzip set the request body is serialized objects even when isObjectStream is false,
     * because the text writer is used only without compression.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, ArrayList input) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.input = input;
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    /**
     * Lets the reply be read as objects or as lines independently of how the request is written.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, ArrayList input, boolean respObjectStream) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        this.respObjectStream = respObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.input = input;
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    /**
     * The body carries whoIs, then input as a single object, then the copied list elements one by
     * one.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, ArrayList input, ArrayList list, boolean respObjectStream) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        this.respObjectStream = respObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.input = input;
        if (list != null) {
            inputList = new Object[list.size()];
            for (int i = 0; i < inputList.length; i++) {
                inputList[i] = list.get(i);
            }
        }
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, ArrayList input, ArrayList list, int readOutput) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.input = input;
        if (list != null) {
            inputList = new Object[list.size()];
            for (int i = 0; i < inputList.length; i++) {
                inputList[i] = list.get(i);
            }
        }
        this.whoIs = whoIs;
        this.readOutput = readOutput;
        setDaemon(true);
        this.start();
    }

    /**
     * The array is used as given, not copied, so it must stay unchanged until the thread has
     * written it.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, Object[] inputList) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.inputList = inputList;
        this.whoIs = whoIs;
        respObjectStream = isObjectStream;
        setDaemon(true);
        this.start();
    }

    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, boolean isGzip, Object[] inputList, boolean respObjectStream) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        this.isGzip = isGzip;
        haveToConnect = true;
        this.inputList = inputList;
        this.whoIs = whoIs;
        this.respObjectStream = respObjectStream;
        setDaemon(true);
        this.start();
    }

    /**
     * sendEncryptedText takes effect only in uncompressed text mode, where each element is passed
     * through EgCrypt.encrypt before being written as a line.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, ArrayList input, boolean sendEncryptedText) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        this.input = input;
        this.whoIs = whoIs;
        this.sendEncryptedText = sendEncryptedText;
        setDaemon(true);
        this.start();
    }

    /**
     * Both payloads are written, input before inputList.
     */
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, ArrayList input, Object[] inputList) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        this.input = input;
        this.inputList = inputList;
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    /**
     * The vector is copied into a new ArrayList, so in object mode it arrives as an ArrayList
     * rather than a Vector.
     */
    @SuppressWarnings("unchecked")
    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, Vector vector) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        if (vector == null) {
            input = null;
        } else {
            input = new ArrayList();
            for (int i = 0; i < vector.size(); i++) {
                Object obj = vector.get(i);
                input.add(obj);
            }
        }
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    public ConnectionThread(HttpURLConnection con, boolean isObjectStream, String whoIs, ArrayList input, String caller) {
        this.con = con;
        this.isObjectStream = isObjectStream;
        respObjectStream = isObjectStream;
        haveToConnect = true;
        this.caller = caller;
        this.input = input;
        this.whoIs = whoIs;
        setDaemon(true);
        this.start();
    }

    public void run() {
        if (haveToConnect) {
            // With no payload only the connection is opened; a failure ends the thread with code 0
            // and no response is read.
            if (input == null && inputList == null) {
                try {
                    con.connect();
                } catch (Exception ex) {
                    code = 0;
                    done = true;
                    if (caller != null) {
                        System.out.println("Connection failed for " + caller + " " + ex.toString());
                    }
                    return;
                }
            } else if (!isObjectStream) {
                try {
                    if (isGzip) {
                        GZIPOutputStream gzipOs = new GZIPOutputStream(con.getOutputStream());
                        ObjectOutputStream oos = new ObjectOutputStream(gzipOs);
                        if (whoIs != null)
                            oos.writeObject(whoIs);
                        if (input != null)
                            oos.writeObject(input);
                        if (inputList != null) {
                            for (int i = 0; i < inputList.length; i++)
                                oos.writeObject(inputList[i]);
                        }
                        // The streams are closed before connect so the gzip trailer is written and
                        // the request body is complete; closing the ObjectOutputStream also closes
                        // the gzip stream beneath it.
                        oos.flush();
                        oos.close();
                        if (gzipOs != null)
                            gzipOs.close();
                        con.connect();
                    } else {
                        // One line per value in the order whoIs, input elements, inputList
                        // elements; a non-String element raises ClassCastException, which is
                        // caught below and ends with code 0.
                        PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
                        if (whoIs != null) {
                            out.println(whoIs);
                        }
                        if (input != null) {
                            int size = input.size();
                            for (int i = 0; i < size; i++) {
                                if (sendEncryptedText) {
                                    out.println(EgCrypt.encrypt((String) input.get(i)));
                                } else {
                                    out.println((String) input.get(i));
                                }
                            }
                        }

                        if (inputList != null) {
                            for (int i = 0; i < inputList.length; i++) {
                                if (sendEncryptedText)
                                    out.println(EgCrypt.encrypt((String) inputList[i]));
                                else
                                    out.println((String) inputList[i]);
                            }
                        }
                        // Closing the writer flushes the whole body before connect is called.
                        out.close();
                        con.connect();
                    }
                } catch (Exception ex) {
                    code = 0;
                    done = true;
                    if (caller != null) {
                        System.out.println("Connection failed for " + caller + " " + ex.toString());
                    }
                    return;
                }
            } else {
                // Object mode without compression: whoIs, input as one object, then each inputList
                // element.
                if (!isGzip) {
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
                        if (whoIs != null)
                            oos.writeObject(whoIs);
                        if (input != null)
                            oos.writeObject(input);
                        if (inputList != null) {
                            for (int i = 0; i < inputList.length; i++)
                                oos.writeObject(inputList[i]);
                        }
                        oos.flush();
                        oos.close();
                        con.connect();
                    } catch (Exception ex) {
                        code = 0;
                        done = true;
                        if (caller != null) {
                            System.out.println("Connection failed for " + caller + " " + ex.toString());
                        }
                        return;
                    }
                } else {
                    GZIPOutputStream gzipOs = null;
                    try {
                        gzipOs = new GZIPOutputStream(con.getOutputStream());
                        ObjectOutputStream oos = new ObjectOutputStream(gzipOs);
                        if (whoIs != null)
                            oos.writeObject(whoIs);
                        if (input != null)
                            oos.writeObject(input);
                        if (inputList != null) {
                            for (int i = 0; i < inputList.length; i++)
                                oos.writeObject(inputList[i]);
                        }

                        oos.flush();
                        oos.close();
                        if (gzipOs != null)
                            gzipOs.close();
                        con.connect();
                    } catch (Exception ex) {
                        code = 0;
                        done = true;
                        if (caller != null) {
                            System.out.println("Connection failed for " + caller + " " + ex.toString());
                        }
                        return;
                    }
                }
            }
        }
        try {
            // check for Response Body and read the stream
            data = new ArrayList();
            code = con.getResponseCode();
            if (code == 200) {
                if (readOutput == 1) {
                    String contentEncoding = con.getContentEncoding();
                    // A gzip Content-Encoding overrides respObjectStream: such replies are always
                    // decoded as one serialized ArrayList.
                    if (respObjectStream) {
                        if (contentEncoding != null && contentEncoding.equals("gzip"))
                            readGzipDataFromStream();
                        else
                            readObjectsFromStream();
                    } else {
                        if (contentEncoding != null && contentEncoding.equals("gzip"))
                            readGzipDataFromStream();
                        else
                            readLinesFromStream();
                    }
                }
            }
            done = true;
        } catch (Exception ex) {
            code = 0;
            done = true;
            if (caller != null) {
                System.out.println("Failed to get connection response code for " + caller + " " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Reads serialized objects until a null object or the end of the stream; the end surfaces as
     * EOFException, which is ignored and keeps the objects read so far.
     */
    @SuppressWarnings("unchecked")
    private void readObjectsFromStream() throws Exception {
        ObjectInputStream ois = null;
        Object o = null;
        try {
            if (con.getInputStream() != null) {
                ois = replyStream(con.getInputStream());
                if (ois != null) {
                    data = new ArrayList();
                    while ((o = ois.readObject()) != null) {
                        data.add(o);
                    }
                    try {
                        if (ois != null)
                            ois.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        } catch (EOFException eofe) {
        } catch (Exception ex) {
            ex.printStackTrace();
            if (caller != null) {
                System.out.println("Read failed for " + caller + " " + ex.toString());
            }
            try {
                if (ois != null)
                    ois.close();
            }
            catch (Exception exx) {
            }
        }
    }

    /**
     * Reads the reply as UTF-8 text, adding one entry per line without its terminator; an empty
     * body gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private void readLinesFromStream() throws Exception {
        String line = null;
        BufferedReader in = null;
        InputStream inputStream = null;
        try {
            inputStream = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            if (in != null) {
                data = new ArrayList();
                line = in.readLine();
                while (line != null) {
                    data.add(line);
                    line = in.readLine();
                }
                try {
                    if (in != null)
                        in.close();
                }
                catch (Exception ex) {
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (caller != null) {
                System.out.println("Read failed for " + caller + " " + ex.toString());
            }
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception exx) {
            }
        }

    }

    /**
     * Expects the gzip body to hold exactly one serialized ArrayList, which replaces data; on
     * failure data keeps the empty list set in run.
     */
    @SuppressWarnings("unchecked")
    private void readGzipDataFromStream() {
        GZIPInputStream gzipis = null;
        ObjectInputStream ois = null;
        try {
            gzipis = new GZIPInputStream(con.getInputStream());
            ois = replyStream(gzipis);
            data = (ArrayList) ois.readObject();
        } catch (Exception ex) {
            System.err.println("***** [readGzipDataFromStream]- Exception Occured While unzipping " + con.getURL());
            // Only a failure whose message contains "premature", in any letter case, clears the
            // shared flag.
            if (useGzip && ex.toString().toLowerCase().indexOf("premature") >= 0) {
                useGzip = false;
            }
            ex.printStackTrace();
        } finally {
            // Each stream is closed under its own try, so an exception from one, including a null
            // stream when opening failed, does not skip the other.
            try {
                ois.close();
            }
            catch (Exception e) {
            }
            try {
                gzipis.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * The manager replies with Strings, or one ArrayList of them, so no other class is resolved.
     */
    private static ObjectInputStream replyStream(InputStream in) throws IOException {
        // Every reply read through this stream passes through the filter: an ArrayList element of
        // any other class, such as an Integer, fails the whole read with InvalidClassException,
        // which the read helpers catch and report; Strings are written without a class descriptor
        // and need no resolution.
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().equals("java.util.ArrayList"))
                    throw new InvalidClassException(desc.getName(), "unexpected class in reply");
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in reply");
            }
        };
    }
}
