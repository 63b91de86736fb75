/*
 * Sends an RpcResponse back to its client as one UDP datagram addressed to the response's remote
 * address. It is an inbound handler: a response fired up the pipeline is written and flushed from
 * this handler's context.
 */
package com.emc.storageos.nfs.common.oncrpc.codec;

import com.emc.storageos.nfs.common.oncrpc.RpcResponse;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class RpcDatagramEncoder extends ChannelInboundHandlerAdapter
{
	@SuppressWarnings("unused")
	private static final Logger _log = LoggerFactory.getLogger(RpcDatagramEncoder.class);
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
	{
		// A message that is not an RpcResponse fails this cast, and the remote address must be an
		// InetSocketAddress for the next cast.
		RpcResponse r = (RpcResponse) msg;
		ctx.writeAndFlush(new DatagramPacket(r.data(), (InetSocketAddress) r.remoteAddress()));
	}
}
