/*
 * Test page endpoints that return view names: /page adds a name to the model, /plain adds nothing,
 * and /page-fail throws a business exception instead of returning a view.
 */
package cc.zenmero.host;

import cc.zenmero.common.exception.CustomRuntimeException;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class HostPageController {

    @GetMapping("/page")
    public String page(Model model) {
        model.addAttribute("name", "zen");
        return "page";
    }

    @GetMapping("/plain")
    public String plain() {
        return "plain";
    }

    @GetMapping("/page-fail")
    public String pageFail() {
        throw new CustomRuntimeException("PAGE_FAIL", "page failed");
    }
}
