/*
 * Empty abstract base class carrying Spring's @Controller stereotype, with no members.
 */
package cc.zenmero.boot.springmvc.controller;

import org.springframework.stereotype.Controller;

@Controller
public abstract class AbstractController {
}
