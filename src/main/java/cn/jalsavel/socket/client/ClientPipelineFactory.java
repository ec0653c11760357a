package cn.jalsavel.socket.client;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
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
	
    private final Timer timer = new HashedWheelTimer();

    private final ChannelHandler handler;

    public ClientPipelineFactory(ChannelHandler handler) {
        this.handler = handler;
    }

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        try {
        	pipeline.addLast("ObjectDecoder", new ObjectDecoder(ClassResolvers.weakCachingConcurrentResolver(null)));
        	pipeline.addLast("ObjectEncoder", new ObjectEncoder());
        	//实现大的流发送
        	pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        	
        	pipeline.addLast("executor", new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 1048576, 1048576)));
        	// 读超时
        	if(MainClient.getCsForm().getHbReadTimeoutOpen()){
        		pipeline.addLast("readTimeout", new ReadTimeoutHandler(timer, MainClient.getCsForm().getHbReadTimeoutSecond(), TimeUnit.SECONDS));
        	}
        	pipeline.addLast("handler", handler);
		} catch (Exception e) {
			e.printStackTrace();
		}        
        return pipeline;
    }
}
