/*
 * Serves the port setting page and saves a new waiting port. The POST handler stores the submitted
 * form in a ModelMap flash attribute named "model" and always redirects back to the base URL. The
 * GET handler then reuses that form, so entered values survive the redirect; otherwise it loads
 * the saved waiting port from the service. The current port comes from the service on every
 * display. The flash values settingSuccess, portSettingFault and errorList tell the view how the
 * save went.
 */
package com.velralio.device.log.collector.webui.controller;

import com.velralio.device.log.collector.webui.model.PortForm;
import com.velralio.device.log.collector.webui.service.DCPortSettingService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(DatacollectorPortSettingController.BASE_URL)
public class DatacollectorPortSettingController {

    public static final String BASE_URL = "/port";
    private static final String VIEW_PATH = "port";

    @Autowired
    private DCPortSettingService portService;

    @RequestMapping(method = RequestMethod.GET)
    public String view(Model model, @ModelAttribute("model") ModelMap modelMap) {
        PortForm indexForm = new PortForm();
        // After a POST redirect the flashed form is reused, keeping the user's input even when
        // validation failed; on a plain visit the map has no form and the stored waiting port is
        // loaded.
        if (modelMap.get("portForm") != null) {
            indexForm = (PortForm) modelMap.get("portForm");
        } else {
            indexForm.setWaitingPortNo(portService.getPortNumber());
        }
        // Set in both branches, so a flashed form never shows a stale current port.
        indexForm.setCurrentPortNo(portService.getCurrentPortNumber());
        model.addAttribute("portForm", indexForm);
        return VIEW_PATH;
    }

    @RequestMapping(value = "setting", method = RequestMethod.POST)
    public String setting(@Validated @ModelAttribute PortForm portForm,
            BindingResult result, RedirectAttributes attr) {

        // The form is flashed before validation so that both the error and the success redirects
        // carry it back to the view.
        ModelMap modelMap = new ModelMap();
        modelMap.addAttribute("portForm", portForm);
        attr.addFlashAttribute("model", modelMap);

        if (result.hasErrors()) {
            // early return
            List<String> messages = new ArrayList<String>();
            for (ObjectError error : result.getAllErrors()) {
                // Inserting at index 0 reverses the order of getAllErrors, so the last reported
                // error is listed first.
                messages.add(0, error.getDefaultMessage());
            }
            attr.addFlashAttribute("portSettingFault", true);
            attr.addFlashAttribute("errorList", messages);
            System.out.println("port setting save: bad parameter");
            return Location.createRedirectURL(BASE_URL);
        }

        int portNum = portForm.getWaitingPortNo();
        // A false result sets the same fault flag as a validation error, but without an errorList.
        boolean isSuccess = portService.save(portNum);
        if (isSuccess) {
            attr.addFlashAttribute("settingSuccess", true);
        } else {
            attr.addFlashAttribute("portSettingFault", true);
        }

        // Builds the path /port, the same target as the error branch.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        URI redirectUri = builder.path(BASE_URL).build().toUri();
        return Location.createRedirectURL(redirectUri.toString());
    }
}
