package cc.zenmero.host;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * The host application of the starter's tests: it only adds zenmero-boot, its own controllers and templates.
 */
@SpringBootApplication
@EnableFeignClients
public class HostApplication {

    public record Item(String name) {
    }

    public record Form(@javax.validation.constraints.NotBlank String name, @javax.validation.constraints.Min(1) int count) {
    }
}
