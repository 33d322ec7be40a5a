/*
 * Serves GET /oss by returning the whole file at the path from AppData as UTF-8 plain text. Any
 * IOException while reading, such as a missing file, yields an empty 404 response instead.
 */
package com.velralio.device.log.collector.webui.controller;

import com.velralio.device.log.collector.data.AppData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController()
@RequestMapping(value = OssInfoController.BASE_URL)
public class OssInfoController {

    public static final String BASE_URL = "/oss";

    @Autowired
    private AppData app;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<?> view() {
        try {
            Path ossFilePath = Paths.get(app.getOssInfoFilePath());
            // The whole file is read into memory and decoded as UTF-8; invalid byte sequences are
            // replaced, not reported as an error.
            byte[] ossFileBytes = Files.readAllBytes(ossFilePath);
            String data = new String(ossFileBytes, StandardCharsets.UTF_8);
            MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
            // The explicit charset keeps clients from guessing the encoding of the decoded text.
            headers.add("Content-Type", "text/plain; charset=utf-8");
            return new ResponseEntity<>(data, headers, HttpStatus.OK);
        } catch (IOException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }
}
