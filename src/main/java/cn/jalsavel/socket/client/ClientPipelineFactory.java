/*
 * Builds the Netty pipeline for each client connection. Inbound bytes are decoded into Java
 * objects through a resolver that admits only certain classes, outbound objects are serialized,
 * and large streams are sent in chunks. Events then pass through a shared ordered thread pool
 * before they reach the handler given to the constructor. The read timeout is added only when the
 * settings held statically by MainClient enable it, so those settings must be set before any
 * connection is made.
 */
package cn.jalsavel.socket.client;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.serialization.ClassResolver;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class ClientPipelineFactory implements ChannelPipelineFactory {
	
    // 每次连接都会新建本工厂：读超时的定时器和执行线程池全程只用一份
    private static final Timer timer = new HashedWheelTimer();

    /**
     * Core pool of 16 threads, with queued event memory capped at 1 MB per channel and 1 MB in
     * total; events of one channel run in sequence.
     */
    private static final ExecutionHandler executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 1048576, 1048576));

    /**
     * 只解析服务器消息里会有的类：字符串、数字、java.util 的数据类、本项目的类及其数组。
     * 解码器在 ClassNotFoundException 时会改用默认的类加载，所以别的类用 SecurityException 拒绝。
     */
    private static final ClassResolver resolver = new ClassResolver() {
        private final ClassResolver classes = ClassResolvers.weakCachingConcurrentResolver(null);

        public Class<?> resolve(String className) throws ClassNotFoundException {
            // Examples: "java.lang.String", "[Ljava.lang.String;" and "[I" pass, while
            // "java.io.File" is rejected.
            if (!className.matches("\\[*([ZBCSIJFD]|L?(java\\.lang\\.(String|Number|Boolean|Character|Byte|Short|Integer|Long|Float|Double|Enum)|java\\.util\\..+|cn\\.jalsavel\\..+);?)")) {
                throw new SecurityException("不接受的类：" + className);
            }
            return classes.resolve(className);
        }
    };

    private final ChannelHandler handler;

    public ClientPipelineFactory(ChannelHandler handler) {
        this.handler = handler;
    }

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        try {
        	pipeline.addLast("ObjectDecoder", new ObjectDecoder(resolver));
        	pipeline.addLast("ObjectEncoder", new ObjectEncoder());
        	//实现大的流发送
        	pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        	
        	// Sits after the codecs, so decoding stays on the I/O thread and only handler work
        	// moves to the pool.
        	pipeline.addLast("executor", executionHandler);
        	// 读超时
        	if(MainClient.getCsForm().getHbReadTimeoutOpen()){
        		pipeline.addLast("readTimeout", new ReadTimeoutHandler(timer, MainClient.getCsForm().getHbReadTimeoutSecond(), TimeUnit.SECONDS));
        	}
        	pipeline.addLast("handler", handler);
		} catch (Exception e) {
			// Rethrown after printing, so the bootstrap still sees the failure.
			e.printStackTrace();
			throw e;
		}        
        return pipeline;
    }
}
