// Stand-in for Minecraft's class_2535 (ClientConnection): the game's handler at the end of a Netty
// pipeline; it drops what the server sends and remembers why the channel ended.
package net.minecraft;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.util.ReferenceCountUtil;

public class class_2535 extends ChannelInboundHandlerAdapter {
    private volatile String disconnectReason;

    // Adds the game's own handlers to a new channel's pipeline.
    public static void method_48311(ChannelPipeline pipeline, class_2598 side, boolean local, class_8762 logger) {
        pipeline.addLast("packet_handler", new class_2535());
    }

    public String disconnectReason() {
        String reason = disconnectReason;
        return reason == null ? "Connection closed" : reason;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ReferenceCountUtil.release(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (disconnectReason == null) {
            disconnectReason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
        }
        ctx.close();
    }
}
