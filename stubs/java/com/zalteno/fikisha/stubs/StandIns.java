package com.zalteno.fikisha.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the two STAND-INS on this machine: the backend (BackendStandIn) and the payment gateway
 * (PaymentGatewayStandIn), the backend told where the gateway is.
 *
 * From a shell: StandIns [backendPort [gatewayPort [appControlFile]]], by default 8085, 8086 (the
 * app's default URLs) and stubs/data/app-control.json. From a test: StandIns.start(0, 0, file)
 * picks free ports; point the app at them with the system properties fikisha.api.url and
 * fikisha.payment.url.
 */
public class StandIns {

    public static final Path DEFAULT_APP_CONTROL = Paths.get("stubs", "data", "app-control.json");

    public final PaymentGatewayStandIn gateway;
    public final BackendStandIn backend;

    private StandIns(PaymentGatewayStandIn gateway, BackendStandIn backend) {
        this.gateway = gateway;
        this.backend = backend;
    }

    public static StandIns start(int backendPort, int gatewayPort, Path appControlFile) throws IOException {
        PaymentGatewayStandIn gateway = new PaymentGatewayStandIn(gatewayPort);
        try {
            return new StandIns(gateway, new BackendStandIn(backendPort, gateway.url(), appControlFile));
        } catch (IOException exception) {
            gateway.stop();
            throw exception;
        }
    }

    public void stop() {
        backend.stop();
        gateway.stop();
    }

    public static void main(String[] args) throws IOException {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        int gatewayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8086;
        Path appControlFile = args.length > 2 ? Paths.get(args[2]) : DEFAULT_APP_CONTROL;

        StandIns standIns = start(backendPort, gatewayPort, appControlFile);
        System.out.println("Backend stand-in listening on " + standIns.backend.url()
                + " (app control file " + appControlFile.toAbsolutePath() + ")");
        System.out.println("Payment gateway stand-in listening on " + standIns.gateway.url()
                + " (every transaction stays unpaid)");
    }
}
