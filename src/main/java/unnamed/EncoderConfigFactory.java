/*
 * Builds one data encoder that can serialize batched log requests, log requests, client info, log
 * events, Android client info and network connection info, by registering a dedicated encoder per
 * class before build.
 */
package unnamed;

public class EncoderConfigFactory {
    public static com.google.firebase.encoders.DataEncoder createEncoderConfig() {
        DataEncoderBuilder builder = new DataEncoderBuilder();
        builder.registerEncoder(BatchedLogRequest.class, new BatchedLogRequestEncoder());
        builder.registerEncoder(LogRequest.class, new LogRequestEncoder());
        builder.registerEncoder(ClientInfo.class, new ClientInfoEncoder());
        builder.registerEncoder(LogEvent.class, new LogEventEncoder());
        builder.registerEncoder(AndroidClientInfo.class, new AndroidClientInfoEncoder());
        builder.registerEncoder(NetworkConnectionInfo.class, new NetworkConnectionInfoEncoder());
        return builder.build();
    }
}
