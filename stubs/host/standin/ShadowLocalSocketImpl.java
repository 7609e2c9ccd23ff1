package standin;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the device's unix domain sockets, which Robolectric (the host here) lacks: a shadow
 * of android.net.LocalSocketImpl backed by the JDK's unix domain socket channels, so that unchanged
 * LocalSocket / LocalServerSocket code talks to a real process. Filesystem addresses only.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    // A socket bound through LocalSocket is listened on through a LocalServerSocket made from its
    // file descriptor, which is a new LocalSocketImpl.
    private static final Map<FileDescriptor, ShadowLocalSocketImpl> BOUND = Collections.synchronizedMap(new IdentityHashMap<>());

    private FileDescriptor fd;
    private Path path;
    private Path boundAt;
    private ServerSocketChannel server;
    private SocketChannel channel;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd) {
        this.fd = fd;
    }

    @Implementation
    public void create(int sockType) {
        fd = new FileDescriptor();
    }

    @Implementation
    public void bind(LocalSocketAddress address) throws IOException {
        path = Path.of(address.getName());
        Files.deleteIfExists(path);
        boundAt = path;
        if (path.toString().length() > 100) {
            // Unix socket addresses stop at 108 bytes, and the host's app folders are long: bind
            // in a short folder and link the asked-for path to it.
            boundAt = Files.createTempDirectory("sock").resolve("s");
            Files.createSymbolicLink(path, boundAt);
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(boundAt));
        BOUND.put(fd, this);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        ShadowLocalSocketImpl bound = BOUND.get(fd);
        if (bound == null)
            throw new IOException("socket not bound");
        server = bound.server;
        path = bound.path;
        boundAt = bound.boundAt;
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object acceptedImpl) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(acceptedImpl);
        accepted.channel = server.accept();
        accepted.fd = new FileDescriptor();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(address.getName()));
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    public LocalSocketAddress getSockAddress() {
        return path == null ? null : new LocalSocketAddress(path.toString(), LocalSocketAddress.Namespace.FILESYSTEM);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null)
            throw new IOException("socket not connected");
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null)
            throw new IOException("socket not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining())
                    channel.write(buffer);
            }
        };
    }

    @Implementation
    public void close() throws IOException {
        BOUND.remove(fd);
        if (channel != null)
            channel.close();
        if (server != null) {
            server.close();
            Files.deleteIfExists(path);
            Files.deleteIfExists(boundAt);
        }
    }

    @Implementation
    protected void finalize() {
    }
}
