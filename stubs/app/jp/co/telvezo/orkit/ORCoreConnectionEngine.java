// Stand-in for the SDK's native connection engine. Not the real SDK: it lets ORCoreEngine run an
// ORE1HostConnection (also a stand-in).
package jp.co.telvezo.orkit;

public class ORCoreConnectionEngine implements ORCoreEngine.IImpl {

    private final ORE1HostConnection mConnection;

    public ORCoreConnectionEngine(ORE1HostConnection connection) {
        if (connection == null) {
            throw new IllegalArgumentException("connection must be not null.");
        }
        mConnection = connection;
    }

    @Override
    public void attach(ORCoreEngine engine) {
        mConnection.attach(engine);
    }

    @Override
    public boolean start() {
        return mConnection.start();
    }

    @Override
    public boolean stop() {
        return mConnection.cancel();
    }

    @Override
    public boolean cancel() {
        return mConnection.cancel();
    }

    @Override
    public boolean isRunning() {
        return mConnection.isRunning();
    }
}
