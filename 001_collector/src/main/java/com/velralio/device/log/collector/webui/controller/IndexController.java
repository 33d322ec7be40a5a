/*
 * Serves GET /index by returning the "index" view name; the model, redirect attributes and
 * ModelMap parameters are accepted but not used.
 */
package com.velralio.device.log.collector.webui.controller;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = IndexController.BASE_URL)
public class IndexController {

    public static final String BASE_URL = "/index";

    private static final String VIEW_PATH = "index";

    @RequestMapping(method = RequestMethod.GET)
    public String view(Model model, RedirectAttributes attr, @ModelAttribute("model") ModelMap modelMap) {
        return VIEW_PATH;
    }

}
