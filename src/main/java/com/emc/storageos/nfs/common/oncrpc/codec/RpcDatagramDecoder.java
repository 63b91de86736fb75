/*
 * Turns each received UDP datagram into an RpcInfo by parsing its whole payload as one RPC call
 * and passing the result to the next inbound handler. A datagram whose call header can't be read
 * goes no further.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.oncrpc.RpcInfo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

/**
 * Holds no per-channel state, so one instance can serve every channel.
 */
@ChannelHandler.Sharable
public class RpcDatagramDecoder extends SimpleChannelInboundHandler<DatagramPacket>
{
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception
	{
		RpcInfo rpcInfo = RpcMessageParser.parseMessage(msg.content(), msg.sender());
		// parseMessage has logged a malformed message; it is dropped here
		if (rpcInfo != null) {
			ctx.fireChannelRead(rpcInfo);
		}
	}
}
