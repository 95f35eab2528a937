/*
 * Netty outbound handler that blocks every outbound connect. It fails the connect promise with a
 * ConnectException carrying the configured message and closes the channel, never passing the
 * connect further down the pipeline.
 */
package de.evrolix.vproxymanager.config;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.net.ConnectException;
import java.net.SocketAddress;

public final class KillSwitchHandler extends ChannelOutboundHandlerAdapter
{
    private final String message;

    public KillSwitchHandler(String message)
    {
        this.message = message;
    }

    @Override
    public void connect(ChannelHandlerContext context, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise)
    {
        // tryFailure does not throw if the promise has already completed, so a cancelled or
        // finished connect attempt is tolerated.
        promise.tryFailure(new ConnectException(message));
        context.close();
    }
}
