// Stand-in for Minecraft's class_412 (ConnectScreen): shown while its connector thread (class_412$1)
// opens a Netty connection to the server and sends the handshake; shows the reason when that fails.
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class class_412 extends class_437 {
    private static final AtomicInteger CONNECTOR_COUNT = new AtomicInteger();
    private static final int PROTOCOL_VERSION = 773;
    private static NioEventLoopGroup eventLoops;

    private final class_437 field_2412;
    private volatile Channel channel;
    private volatile boolean cancelled;
    private String failure;
    private class_4185 cancelButton;

    private class_412(class_437 parent) {
        super(class_2561.method_43470("Connecting"));
        this.field_2412 = parent;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        screen.connect(client, address, info, cookies);
    }

    private static synchronized NioEventLoopGroup eventLoops() {
        if (eventLoops == null) {
            eventLoops = new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true));
        }
        return eventLoops;
    }

    private static String reasonOf(Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getName();
    }

    private void connect(class_310 client, class_639 address, class_642 info, class_9112 cookies) {
        Thread connector = new Thread("Server Connector #" + CONNECTOR_COUNT.incrementAndGet()) {
            private final class_639 field_33737 = address;
            private final class_642 field_40415 = info;
            private final class_9112 field_48396 = cookies;
            private final class_412 field_2416 = class_412.this;
            private final AtomicBoolean ended = new AtomicBoolean();

            @Override
            public void run() {
                String host = field_33737.method_2952();
                int port = field_33737.method_2954();
                InetSocketAddress target;
                try {
                    // A plain DNS lookup of the host; Minecraft's own address resolver also looks
                    // up SRV records before connecting.
                    target = new InetSocketAddress(InetAddress.getByName(host), port);
                } catch (Exception e) {
                    fail(client, e);
                    return;
                }
                if (field_2416.cancelled) {
                    return;
                }
                Bootstrap bootstrap = new Bootstrap()
                        .group(eventLoops())
                        .channel(NioSocketChannel.class)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                        .handler(new ChannelInitializer<Channel>() {
                            @Override
                            protected void initChannel(Channel ch) {
                                class_2535.method_48311(ch.pipeline(), class_2598.field_11942, false, null);
                            }
                        });
                ChannelFuture connecting = bootstrap.connect(target);
                Channel ch = connecting.channel();
                field_2416.channel = ch;
                if (field_2416.cancelled) {
                    ch.close();
                }
                connecting.addListener(connected -> {
                    if (!connected.isSuccess()) {
                        fail(client, connected.cause());
                        return;
                    }
                    // Only the handshake is sent, and a successful write counts as joined;
                    // Minecraft's ConnectScreen goes on to send the login start packet and waits
                    // for the server to accept before leaving this screen.
                    ch.writeAndFlush(handshake(ch, host, port)).addListener(written -> {
                        if (written.isSuccess()) {
                            client.execute(() -> joined(client, ch, host, port));
                        } else {
                            fail(client, written.cause());
                        }
                    });
                });
            }

            // Handshake packet: length, id 0, protocol version, host, port, next state 2 (login).
            private ByteBuf handshake(Channel ch, String host, int port) {
                ByteBuf body = ch.alloc().buffer();
                writeVarInt(body, 0);
                writeVarInt(body, PROTOCOL_VERSION);
                byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
                writeVarInt(body, hostBytes.length);
                body.writeBytes(hostBytes);
                body.writeShort(port);
                writeVarInt(body, 2);
                ByteBuf packet = ch.alloc().buffer();
                writeVarInt(packet, body.readableBytes());
                packet.writeBytes(body);
                body.release();
                return packet;
            }

            private void writeVarInt(ByteBuf buf, int value) {
                while ((value & ~0x7F) != 0) {
                    buf.writeByte((value & 0x7F) | 0x80);
                    value >>>= 7;
                }
                buf.writeByte(value);
            }

            private void joined(class_310 client, Channel ch, String host, int port) {
                if (field_2416.cancelled) {
                    ch.close();
                    return;
                }
                System.out.println("Joined " + host + ":" + port);
                AtomicBoolean left = new AtomicBoolean();
                client.field_1724 = new class_746(client);
                client.method_1507(null);
                client.disconnectHandler = () -> {
                    left.set(true);
                    ch.close();
                    client.field_1724 = null;
                    client.method_1507(new class_500(new class_442()));
                };
                // When the channel closes, the reason is only printed and the server list opens;
                // Minecraft shows a disconnected screen with the reason.
                ch.closeFuture().addListener(closed -> client.execute(() -> {
                    if (left.getAndSet(true)) {
                        return;
                    }
                    class_2535 connection = ch.pipeline().get(class_2535.class);
                    System.out.println("Disconnected: " + (connection == null ? "Connection closed" : connection.disconnectReason()));
                    client.field_1724 = null;
                    client.method_1507(new class_500(new class_442()));
                }));
            }

            // A failure stays on this screen with its reason and a back button; Minecraft's
            // ConnectScreen opens a separate disconnected screen instead.
            private void fail(class_310 client, Throwable error) {
                if (field_2416.cancelled || !ended.compareAndSet(false, true)) {
                    return;
                }
                String reason = reasonOf(error);
                client.execute(() -> {
                    if (!field_2416.cancelled) {
                        method_36879(client, reason);
                    }
                });
            }

            private void method_36879(class_310 client, String reason) {
                System.out.println("Connection failed: " + reason);
                field_2416.showFailure(reason);
            }
        };
        connector.setDaemon(true);
        connector.start();
    }

    private void showFailure(String reason) {
        failure = reason;
        if (cancelButton != null) {
            cancelButton.method_25355(class_2561.method_43470("Back to server list"));
        }
    }

    @Override
    protected void method_25426() {
        cancelButton = method_37063(new class_4185(field_22789 / 2 - 100, field_22790 / 2 + 30, 200, 20,
                class_2561.method_43470(failure == null ? "Cancel" : "Back to server list"), this::method_25419));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int center = field_22789 / 2;
        if (failure == null) {
            context.method_25300(field_22793, "Connecting to the server…", center, field_22790 / 2 - 50, 0xFFFFFFFF);
        } else {
            context.method_25300(field_22793, "Failed to connect to the server", center, field_22790 / 2 - 50, 0xFFFF5555);
            context.method_25300(field_22793, field_22793.method_27523(failure, field_22789 - 40), center, field_22790 / 2 + 6, 0xFFFFFFFF);
        }
    }

    // Escape, Cancel and Back: stops the connection and returns to the parent screen.
    @Override
    public void method_25419() {
        cancelled = true;
        Channel ch = channel;
        if (ch != null) {
            ch.close();
        }
        field_22787.method_1507(field_2412);
    }
}
