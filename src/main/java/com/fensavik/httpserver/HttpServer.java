/*
 * Starts the transaction HTTP server on Netty. start first fetches the httpTransService bean, then
 * logs the codes held in SearchExecProcess's two process maps, then binds a server where every
 * accepted connection gets an HttpServerCodec followed by an HttpServerHandler. main takes the
 * port from the first argument, or else the ini "port" value with 8080 as the default, and blocks
 * until the server channel closes.
 */
package com.fensavik.httpserver;

import com.fensavik.core.IniFileReader;
import com.fensavik.core.SearchExecProcess;
import com.fensavik.core.ext.UtilTools;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import org.apache.log4j.Logger;

/**
 * 交易服务启动类
 */
public class HttpServer {
	private static final Logger logger = Logger.getLogger(HttpServer.class);

	/**
	 * 加载Spring上下文与交易注册后在端口上启动服务
	 */
	public static Channel start(int port) throws InterruptedException {
		UtilTools.getBean("httpTransService");
		logger.info("交易注册：" + SearchExecProcess.execProcessMap.keySet() + SearchExecProcess.execDbProcessMap.keySet());
		// A single boss thread accepts connections, and the worker group, sized by Netty's
		// default, does the I/O of accepted channels.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The codec must come before the handler so the handler receives decoded
						// requests and its responses get encoded.
						ch.pipeline().addLast(new HttpServerCodec());
						ch.pipeline().addLast(new HttpServerHandler());
					}
				});
		ChannelFuture bind = b.bind(port);
		// 绑定失败或服务关闭时释放线程组
		bind.channel().closeFuture().addListener(f -> {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		});
		// sync rethrows a bind failure, such as a port already in use, out of start;
		// HttpServerTest expects main to end with a nonzero exit in that case.
		Channel channel = bind.sync().channel();
		logger.info("HttpServer started on port " + port);
		return channel;
	}

	/**
	 * 端口取自参数，未给出时取ini的port
	 */
	public static void main(String[] args) throws Exception {
		IniFileReader ini = new IniFileReader(IniFileReader.getConfigPath(IniFileReader.defaultConfig));
		// A non-numeric first argument makes Integer.parseInt throw before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : ini.getIntValue("port", 8080);
		start(port).closeFuture().sync();
	}
}
