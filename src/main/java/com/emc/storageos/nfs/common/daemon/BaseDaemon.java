/*
 * Runs an ONC RPC program over TCP and/or UDP servers and registers the program on each enabled
 * transport. The servers are either built from port and worker settings when start() runs or
 * supplied ready-made. start() then registers the program with each enabled server's dispatcher
 * and, when requested, with the portmapper. Stop, restart and status do nothing here.
 */
package com.emc.storageos.nfs.common.daemon;

import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleTcpServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleUdpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDaemon implements DaemonInterface{
	
	private static final Logger _log = LoggerFactory.getLogger(BaseDaemon.class);
	
	private RpcProgram _rpcProgram;
	private SimpleServer _tcpServer;
	private SimpleServer _udpServer;

	/**
	 * Not assigned in this class; isInitialized returns it as is, which is false unless a subclass
	 * sets it.
	 */
	protected boolean _isInitialized;
	
	private boolean _enableTcpServer;
	private boolean _enableUdpServer;
	private int _tcpPort;
	private int _udpPort;
	private int _workerCount;
	private boolean _registerMapping;
	
	
	/**
	 * The servers stay null here and are built and run in start() from these ports and this worker
	 * count.
	 */
	public BaseDaemon(RpcProgram rpcProgram, 
			boolean enableTcpServer,
			boolean enableUdpServer,
			int tcpPort, 
			int udpPort,
			int workerCount,
			boolean registerMapping) {
		
		this._rpcProgram = rpcProgram;
		this._enableTcpServer = enableTcpServer;
		this._enableUdpServer = enableUdpServer;
		this._tcpPort = tcpPort;
		this._udpPort = udpPort;
		this._workerCount = workerCount;
		this._registerMapping = registerMapping;
	
	}
	
	/**
	 * Supplied servers are registered but never run by start(), and the ports and worker count
	 * stay at zero.
	 */
	public BaseDaemon(RpcProgram rpcProgram, 
			boolean enableTcpServer,
			boolean enableUdpServer,
			SimpleServer tcpServer,
			SimpleServer udpServer,
			boolean registerMapping) {
		
		this._rpcProgram = rpcProgram;
		this._enableTcpServer = enableTcpServer;
		this._enableUdpServer = enableUdpServer;
		this._tcpServer = tcpServer;
		this._udpServer = udpServer;
		this._registerMapping = registerMapping;
	}

	@Override
	public void start() throws Exception {
		
		// Skipped when a server was supplied; the server is created and run before the program is
		// registered on it below.
		if(_tcpServer == null && _enableTcpServer) {
		    _tcpServer = new SimpleTcpServer(_tcpPort, _workerCount);
		    _tcpServer.run();
		    _log.info("Started TCP server for daemon {} on port {}", _rpcProgram.getProgram(), _tcpPort);
		}

		if (_udpServer == null && _enableUdpServer) {
		    _udpServer = new SimpleUdpServer(_udpPort, _workerCount);
		    _udpServer.run();
			_log.info("Started UDP server for daemon {} on port {}", _rpcProgram.getProgram(), _udpPort);
		}

		registerDaemon(_enableTcpServer, _enableUdpServer, _registerMapping);
	}

	@Override
	public void stop() {
	}

	@Override
	public void restart() {
	}

	@Override
	public void status() {
	}

	@Override
	public boolean isInitialized() {
		return _isInitialized;
	}
	
	/**
	 * Uses the enable flags rather than null checks, so each enabled transport needs a server by
	 * this point.
	 */
	private void registerDaemon(boolean enableTcpServer, boolean enableUdpServer, boolean registerMapping) {
		if(enableTcpServer) {
			registerOnTransport(_rpcProgram, _tcpServer, registerMapping);
		}
		if(enableUdpServer) {
			registerOnTransport(_rpcProgram, _udpServer, registerMapping);
		}
	}
	
	private void registerOnTransport(RpcProgram rpcProgram, SimpleServer server, boolean registerMapping) {
		server.getRpcDispatcher().registerProgram(rpcProgram);
		if(registerMapping) {
		    // Advertises the program under the port that the server itself reports.
		    rpcProgram.register(server.getPortmapTransport(), server.getPort());
		}
	}

}
