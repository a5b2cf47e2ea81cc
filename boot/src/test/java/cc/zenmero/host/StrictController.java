/*
 * Endpoints under /strict that run with the class-wide StandByExceptionType strategy, each failing
 * in its own way: a business exception, an IllegalStateException, an
 * UnsupportedOperationException, a request parameter that cannot be bound and a body that fails
 * validation. Only /param and /valid can return an Item, and only when given good input.
 */
package cc.zenmero.host;

import cc.zenmero.boot.springmvc.annotations.ResponseConfig;
import cc.zenmero.common.exception.CustomRuntimeException;
import cc.zenmero.host.HostApplication.Form;
import cc.zenmero.host.HostApplication.Item;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static cc.zenmero.boot.autoconfigure.ApplicationProperties.Response.ExceptionHandlingStrategy.StandByExceptionType;

/**
 * Errors answered with the status of their type.
 */
@RestController
@RequestMapping("/strict")
@ResponseConfig(exceptionHandlingStrategy = StandByExceptionType)
public class StrictController {

    @GetMapping("/business")
    public Item business() {
        throw new CustomRuntimeException("BIZ_FAIL", "business failed");
    }

    @GetMapping("/system")
    public Item system() {
        throw new IllegalStateException("broken");
    }

    @GetMapping("/mapped")
    public Item mapped() {
        throw new UnsupportedOperationException("later");
    }

    @GetMapping("/param")
    public Item param(@RequestParam int n) {
        return new Item("n" + n);
    }

    @PostMapping("/valid")
    public Item valid(@Valid @RequestBody Form form) {
        return new Item(form.name());
    }
}
