/*
 * Stand-in for ORDS's response handling: ORDS sends a plug-in's response after the request's transaction ends, so a
 * client that acts on a response sees what the request wrote. The body, a redirect or an error are held here until
 * release().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

final class HeldResponse extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private PrintWriter writer;
    private String redirect;
    private Integer error;
    private String errorMessage;

    HeldResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public boolean isCommitted() {
        return redirect != null || error != null || super.isCommitted();
    }

    @Override
    public void sendRedirect(String location) {
        redirect = location;
    }

    /**
     * Unlike the servlet API, which throws IllegalStateException on a committed response, this
     * never throws and keeps the last error for release().
     */
    @Override
    public void sendError(int status, String message) {
        error = status;
        errorMessage = message;
    }

    @Override
    public void sendError(int status) {
        sendError(status, null);
    }

    @Override
    public void resetBuffer() {
        flushBuffer();
        body.reset();
    }

    /** Sends what the servlet answered. */
    void release() throws IOException {
        HttpServletResponse response = (HttpServletResponse) getResponse();
        if (redirect != null) {
            response.sendRedirect(redirect);
        } else if (error != null) {
            response.sendError(error, errorMessage);
        } else {
            flushBuffer();
            body.writeTo(response.getOutputStream());
        }
    }
}
