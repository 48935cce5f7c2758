package app.cms;

import java.io.IOException;
import java.io.OutputStream;

/** Content to be signed: it writes its bytes as they go out. */
public interface ContentSource {
	void writeTo(OutputStream out) throws IOException;
}
