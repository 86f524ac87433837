// Stand-in server for the remote services that cannot be had here: LIFE (/life/**), the Clickbox REST and central
// server (/clickbox/**), NevilCC (/nevilcc/**) and Grinder (/grinder/**). State in memory, seeded from a world file.
// Start: java -cp <jar> -Dloader.main=standin.StandInServer org.springframework.boot.loader.PropertiesLauncher <port> [world.json]
package standin;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class StandInServer {
    public static void main(String[] args) {
        start(args[0], args.length > 1 ? args[1] : "stubs/world.json");
    }

    /** Starts the stand-in on the port ("0" = any free one) with the world file. */
    public static ConfigurableApplicationContext start(String port, String worldFile) {
        List<String> arguments = new ArrayList<>();
        arguments.add("--server.port=" + port);
        arguments.add("--standin.world=" + worldFile);
        arguments.add("--spring.main.web-application-type=servlet");
        return SpringApplication.run(StandInServer.class, arguments.toArray(new String[0]));
    }
}
