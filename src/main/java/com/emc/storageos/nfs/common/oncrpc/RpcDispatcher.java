/*
 * Netty inbound handler that routes each decoded RPC call to the first registered program whose
 * number matches and whose version range includes the call's version. The matching program runs on
 * the calling thread, and any reply it builds goes on down the pipeline as an RpcResponse. A call
 * with no match gets a PROG_UNAVAIL accepted reply instead. Both paths release the request's data
 * buffer once. Exceptions other than a closed channel are handed to ExceptionHandler on a
 * short-lived thread.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.oncrpc.security.Verifier;
import com.emc.storageos.nfs.common.util.ExceptionHandler;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// dispatch each RPC call to the registered program matching its program number and version

@ChannelHandler.Sharable
public class RpcDispatcher extends ChannelInboundHandlerAdapter {
	public static final Logger _log = LoggerFactory.getLogger(RpcDispatcher.class);
	private static final long EXCEPTION_HANDLER_TIMEOUT_SEC = 5;

	/**
	 * Copy-on-write because this handler is shared across channels, so registration can run while
	 * calls are being matched.
	 */
	private final List<RpcProgram> _rpcPrograms = new CopyOnWriteArrayList<>();

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
		MarkingStopwatch timer = MarkingStopwatch.createStarted(_log.isDebugEnabled());
		RpcInfo info = (RpcInfo) msg;
		RpcCall call = (RpcCall) info.header();

		for (RpcProgram program : _rpcPrograms) {
			// E.g. a program registered for versions 2 to 3 takes a version 3 call, while a
			// version 4 call falls through to PROG_UNAVAIL.
			if (call.getProgram() == program.getProgramNumber() &&
					call.getVersion() >= program.getLowProgramVersion() && call.getVersion() <= program.getHighProgramVersion()) {
				timer.mark("ProgramEvaluation");
				// run is called directly, so the program handles the request on this thread, and
				// this handler returns only after it finishes.
				new RpcTask(program, info, ctx).run();
				timer.mark("DispatcherHandleRequest");
				timer.stop();
				if (_log.isDebugEnabled()) {
					_log.debug("RpcDispatcherPerf Xid:{} {}", Nfs3Utils.getUnsignedXid(info.getXid()),
						timer.getMarkedListLog(TimeUnit.MICROSECONDS));
				}
				return;
			}
		}

		_log.warn("Invalid RPC call program or version {}", call.getProgram());
		RpcAcceptedReply reply = RpcAcceptedReply.getInstance(call.getXid(), RpcAcceptedReply.AcceptState.PROG_UNAVAIL,
				Verifier.VERIFIER_NONE);
		XDR out = new XDR();
		reply.write(out);
		ByteBuf b = Unpooled.wrappedBuffer(out.asReadOnlyWrap().buffer());
		RpcResponse response = new RpcResponse(info.getXid(), b, info.remoteAddress());

		ctx.fireChannelRead(response);
		// The call body is never handed to a program on this path, so the dispatcher releases it
		// here.
		ReferenceCountUtil.release(info.data());
		FileServicePerfCounters.channelRead.count(startTime);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		// A closed channel is closed; other exceptions are passed to the global exception handler.
		if (cause instanceof ClosedChannelException) {
			ctx.channel().close();
		} else {
			final Thread thread = Thread.currentThread();
			// The handler runs on a fresh thread but is passed the thread that caught the
			// exception. This thread blocks up to five seconds for it, and after a timeout the
			// handler thread keeps running.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {

				@Override
				public void run() {
					ExceptionHandler.getInstance().uncaughtException(thread, cause);
				}

			});
			executor.shutdown();
			if (!executor.awaitTermination(EXCEPTION_HANDLER_TIMEOUT_SEC, TimeUnit.SECONDS)) {
				_log.error("Exception handler thread did not finish in {} seconds", EXCEPTION_HANDLER_TIMEOUT_SEC);
			}
		}
	}

	public void registerProgram(RpcProgram rpcProgram) {
		_rpcPrograms.add(rpcProgram);
	}

	private static class RpcTask implements Runnable {
		private final RpcProgram _rpcProgram;
		private final RpcInfo _rpcInfo;
		private final ChannelHandlerContext _ctx;

		private RpcTask(RpcProgram rpcProgram, RpcInfo rpcInfo, ChannelHandlerContext ctx) {
			_rpcProgram = rpcProgram;
			_rpcInfo = rpcInfo;
			_ctx = ctx;
		}

		@Override
		public void run() {
			if (_log.isDebugEnabled()) {
				_log.debug("Running RpcTask: Proc {}", _rpcInfo.getRpcProc());
			}
			try {
				// dispatch the request
				XDR reply = _rpcProgram.handleInternal(_rpcInfo);
				// A null reply means nothing is sent back for this call.
				if (reply != null) {
					ByteBuf b = Unpooled.wrappedBuffer(reply.asReadOnlyWrap().buffer());
					RpcResponse response = new RpcResponse(_rpcInfo.getXid(), b, _rpcInfo.remoteAddress());
					_ctx.fireChannelRead(response);
				}
			}finally {
				// Released in finally so the request buffer is freed even when handleInternal
				// throws.
				ReferenceCountUtil.release(_rpcInfo.data());
			}
		}

	}

}
