/*
 * start either takes the lock, opens the listener and registers its cleanup at shutdown, or throws
 * AnotherInstanceRunningException; in that case the caller can use sendToRunningInstance. A
 * message is an int count followed by that many writeUTF strings. The receiver answers with a
 * boolean after reading the whole message. Received messages go to the listener, or wait in
 * pending until setInstanceMessageListener replays them.
 */
package org.fenreto.update.launcher.singleinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.singleapp.AnotherInstanceRunningException;
import org.jalvirix.utils.singleapp.InstanceMessageListener;

/**
 * The first instance holds a file lock in tmp/singleApp/ and listens on a loopback port that it
 * writes beside the lock. A later start finds the lock taken and sends its arguments to that
 * port. Messages that arrive before a listener is set are kept for it.
 */
public class SingleInstanceController {
    /**
     * The file's content is never used; the operating-system lock on it is what marks the running
     * instance.
     */
    private final File              lockFile = Application.getTempResource("singleApp/FenreTo.lock");
    private final File              portFile = Application.getTempResource("singleApp/FenreTo.port");
    /**
     * Guarded by this object's lock, both in deliver and in setInstanceMessageListener.
     */
    private final List<String[]>    pending  = new ArrayList<String[]>();
    private FileChannel             channel;
    private FileLock                lock;
    private ServerSocket            server;
    private InstanceMessageListener listener;

    public void start() throws AnotherInstanceRunningException, IOException {
        lockFile.getParentFile().mkdirs();
        channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // Returns null when another process holds the lock. If this JVM already holds it,
        // FileChannel throws OverlappingFileLockException instead.
        lock = channel.tryLock();
        if (lock == null) {
            // Closing the channel here stops a refused start from leaving the file open.
            channel.close();
            throw new AnotherInstanceRunningException(lockFile.getAbsolutePath());
        }
        // Port 0 lets the system pick a free port, and binding to the loopback address accepts
        // only local connections.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The port is written only after the lock is held, so the file names the port of the lock
        // holder.
        Files.writeString(portFile.toPath(), Integer.toString(server.getLocalPort()));
        ShutdownController.getInstance().addShutdownEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the server makes the pending accept throw. The loop then sees
                    // isClosed and ends without printing the error.
                    server.close();
                    lock.release();
                    channel.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        });
        final Thread thread = new Thread("SingleInstanceListener") {
            @Override
            public void run() {
                // Each connection carries one message; the loop serves connections one after
                // another until the server closes.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        try {
                            final DataInputStream in = new DataInputStream(socket.getInputStream());
                            final String[] message = new String[in.readInt()];
                            for (int i = 0; i < message.length; i++) {
                                message[i] = in.readUTF();
                            }
                            // The answer is sent before delivery, so the sending process does not
                            // wait for the listener to finish its work.
                            new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
                            deliver(message);
                        } finally {
                            socket.close();
                        }
                    } catch (final IOException e) {
                        // Errors that come after the server was closed are expected at shutdown,
                        // so they are not printed.
                        if (!server.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // A daemon thread, so the listener never keeps the JVM running by itself.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The listener is checked under the lock but called outside it, so a slow listener does not
     * block setInstanceMessageListener.
     */
    private void deliver(final String[] message) {
        final InstanceMessageListener l;
        synchronized (this) {
            if (listener == null) {
                pending.add(message);
                return;
            }
            l = listener;
        }
        l.parseMessage(message);
    }

    /**
     * Buffered messages are replayed in arrival order, outside the lock. A message that arrives
     * during the replay goes straight to the listener and may be handled before older ones.
     */
    public void setInstanceMessageListener(final InstanceMessageListener listener) {
        final List<String[]> messages;
        synchronized (this) {
            this.listener = listener;
            messages = new ArrayList<String[]>(pending);
            pending.clear();
        }
        for (final String[] message : messages) {
            listener.parseMessage(message);
        }
    }

    /**
     * Tries for up to 10 seconds, as the running instance may not have opened its port yet.
     *
     * @return true when the running instance took the arguments
     */
    public boolean sendToRunningInstance(final String[] args) throws InterruptedException {
        // 20 tries with 500 ms pauses make about 10 seconds, plus the time spent on each
        // connection attempt.
        for (int i = 0; i < 20; i++) {
            try {
                // The port file is read again on each try. A missing file, bad content or a
                // refused connection counts as a failed try.
                final Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile.toPath()).trim()));
                try {
                    // A timeout while waiting for the answer also counts as a failed try, and the
                    // next try sends the arguments again.
                    socket.setSoTimeout(10000);
                    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(args.length);
                    for (final String s : args) {
                        out.writeUTF(s);
                    }
                    out.flush();
                    // The receiver in start always writes true once it has read the whole message.
                    return new DataInputStream(socket.getInputStream()).readBoolean();
                } finally {
                    socket.close();
                }
            } catch (final IOException | NumberFormatException e) {
                Thread.sleep(500);
            }
        }
        return false;
    }
}
