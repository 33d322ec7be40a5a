/*
 * Serves the settings page under /setting, where the proxy, the SNMP device and up to ten FTP
 * device addresses are edited and the first sign-up is made. The GET handler fills an IndexForm
 * from stored settings, unless a previous redirect handed a form over, and picks "signup" or
 * "setting" mode from whether the sign record holds a mail address. Both POST handlers validate
 * first, then write the proxy, SNMP and FTP settings in that order. They report each outcome as a
 * flash attribute and redirect back to /setting with the submitted form. The sign-up handler
 * registers and authenticates only after the proxy step has passed its connectivity check.
 */
package com.velralio.device.log.collector.webui.controller;

import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.data.model.FtpDeviceInfoModel;
import com.velralio.device.log.collector.data.model.ProxyInfoModel;
import com.velralio.device.log.collector.data.model.SignInfoModel;
import com.velralio.device.log.collector.data.model.SnmpInfoModel;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.data.repository.UpdateInfoRepository;
import com.velralio.device.log.collector.file.FtpWatcher;
import com.velralio.device.log.collector.file.LogWatcher;
import com.velralio.device.log.collector.service.APIResult;
import com.velralio.device.log.collector.service.AuthResult;
import com.velralio.device.log.collector.service.AuthService;
import com.velralio.device.log.collector.service.NotificatorService;
import com.velralio.device.log.collector.service.ProxyInfoService;
import com.velralio.device.log.collector.service.SnmpService;
import com.velralio.device.log.collector.transport.Transporter;
import com.velralio.device.log.collector.webui.model.IndexForm;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Controller()
@RequestMapping(value = DatacollectorSettingsController.BASE_URL)
public class DatacollectorSettingsController {

    /**
     * Base path; the POST handlers build their redirect target from this value.
     */
    public static final String BASE_URL = "/setting";

    private static final String VIEW_PATH = "setting";

    @Autowired
    private SignInfoRepository signInfoRepo;

    @Autowired
    private ProxyInfoService proxyService;

    @Autowired
    private SnmpService snmpService;

    @Autowired
    private FtpWatcher ftpService;

    @Autowired
    private AuthService authService;

    @Autowired
    private NotificatorService notificatorService;

    @Autowired
    Transporter sender;

    @Autowired
    private LogWatcher DClogger;

    @Autowired
    private Validator validator;

    @Autowired
    private UpdateInfoRepository upInfoRepo;

    /**
     * The "model" attribute is the ModelMap that signup and setting flash before redirecting; when
     * it carries an indexForm, the submitted values, rejected ones included, are shown again in
     * place of the stored settings.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String view(Model model, RedirectAttributes attr, @ModelAttribute("model") ModelMap modelMap) {

        IndexForm indexForm = new IndexForm();
        if (modelMap.get("indexForm") != null) {
            indexForm = (IndexForm) modelMap.get("indexForm");
        } else {
            indexForm.setDcId(upInfoRepo.getDcId());

            ProxyInfoModel pmodel = proxyService.getProxyInfo();
            if (pmodel != null) {
                indexForm.setUseProxy(pmodel.getUseProxy());
                indexForm.setProxyAddress(pmodel.getAddress());
                Integer port = pmodel.getPort();
                // A stored port of 0 is shown as an empty field, e.g. 0 becomes "" while 8080
                // becomes "8080".
                if (port == 0) {
                    port = null;
                }
                indexForm.setProxyPortNo(port == null ? "" : String.valueOf(port));
                indexForm.setUserName(pmodel.getUserName());
                indexForm.setPassword(pmodel.getPassword());
            } else {
                // A read failure does not stop the page; each source sets its own flag and leaves
                // its form fields empty.
                model.addAttribute("readProxyInfoFault", true);
            }

            SnmpInfoModel snmpInfoModel = snmpService.getTargetInfo();
            if (snmpInfoModel != null) {
                indexForm.setDeviceaddress(snmpInfoModel.getAddress());
                indexForm.setSnmpCommunityname(snmpInfoModel.getCommunityName());
            } else {
                model.addAttribute("readSnmpInfoFault", true);
            }
            FtpDeviceInfoModel[] ftpDevlist = ftpService.getTargetInfos();
            setFtpDeviceInfos(indexForm, ftpDevlist);
        }

        model.addAttribute("indexForm", indexForm);

        // Mode decides which form the page offers: a missing record falls back to "setting" with a
        // read fault, and a record without a mail address means sign-up has not completed yet.
        SignInfoModel signInfoModel = signInfoRepo.findOne(SignInfoRepository.REC_NO);
        if (signInfoModel == null) {
            model.addAttribute("mode", "setting");
            model.addAttribute("readSignInfoFault", true);
        } else {
            if (signInfoModel.getMailAddress() == null) {
                model.addAttribute("mode", "signup");
            } else {
                model.addAttribute("mode", "setting");
            }
        }

        return VIEW_PATH;
    }

    /**
     * indexFormに値をセットする
     * @param indexForm
     * @param ftpDevlist
     */
    public void setFtpDeviceInfos(IndexForm indexForm, FtpDeviceInfoModel[] ftpDevlist) {
        // Expects at least ten entries, with index 0 to 9 mapping to fields 01 to 10; a shorter
        // array throws ArrayIndexOutOfBoundsException, and a null entry leaves its field
        // unchanged.
        if (ftpDevlist == null) {
            return;
        }
        if (ftpDevlist[0] != null) {
            indexForm.setTypeFdeviceaddress01(ftpDevlist[0].getAddress());
        }
        if (ftpDevlist[1] != null) {
            indexForm.setTypeFdeviceaddress02(ftpDevlist[1].getAddress());
        }
        if (ftpDevlist[2] != null) {
            indexForm.setTypeFdeviceaddress03(ftpDevlist[2].getAddress());
        }
        if (ftpDevlist[3] != null) {
            indexForm.setTypeFdeviceaddress04(ftpDevlist[3].getAddress());
        }
        if (ftpDevlist[4] != null) {
            indexForm.setTypeFdeviceaddress05(ftpDevlist[4].getAddress());
        }
        if (ftpDevlist[5] != null) {
            indexForm.setTypeFdeviceaddress06(ftpDevlist[5].getAddress());
        }
        if (ftpDevlist[6] != null) {
            indexForm.setTypeFdeviceaddress07(ftpDevlist[6].getAddress());
        }
        if (ftpDevlist[7] != null) {
            indexForm.setTypeFdeviceaddress08(ftpDevlist[7].getAddress());
        }
        if (ftpDevlist[8] != null) {
            indexForm.setTypeFdeviceaddress09(ftpDevlist[8].getAddress());
        }
        if (ftpDevlist[9] != null) {
            indexForm.setTypeFdeviceaddress10(ftpDevlist[9].getAddress());
        }
    }

    /**
     * 新規登録ボタン押下時の処理
     *
     * @param indexForm
     * @param result
     * @param model
     * @return
     */
    @RequestMapping(value = "signup", method = RequestMethod.POST)
    public String signup(@Validated(IndexForm.Signup.class) @ModelAttribute IndexForm indexForm, BindingResult result,
            RedirectAttributes attr, Model model) {

        // @Validated has already run the Signup group; this second pass adds the ProxyInfo group
        // only when a proxy is used, so ProxyInfo constraints apply only with the proxy on.
        List<Object> groups = new ArrayList<>();
        if (indexForm.isUseProxy()) {
            groups.add(IndexForm.ProxyInfo.class);
        }
        ValidationUtils.invokeValidator(validator, indexForm, result, groups.toArray());
        if (result.hasErrors()) {
            List<String> messages = new ArrayList<>();
            for (ObjectError error : result.getAllErrors()) {
                // Inserting at index 0 lists the messages in the reverse of the order getAllErrors
                // gives.
                messages.add(0, error.getDefaultMessage());
            }
            attr.addFlashAttribute("errorList", messages);
            // indexFormをリダイレクト処理に渡す処理
            ModelMap modelMap = new ModelMap();
            modelMap.addAttribute("indexForm", indexForm);
            // The form goes back through a flash attribute named "model", which view receives as
            // its ModelMap, so the entered values survive the redirect.
            attr.addFlashAttribute("model", modelMap);
            UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
            URI location = builder.path(BASE_URL).build().toUri();
            return Location.createRedirectURL(location.toString());
        }

        // The proxy is written first because its step runs the connectivity check; the SNMP and
        // FTP steps still run when it fails, but sign-up is skipped.
        boolean proxyChanged = submitProxy(indexForm.isUseProxy(), indexForm.getProxyAddress(),
                indexForm.getProxyPortNo(), indexForm.getUserName(), indexForm.getPassword(), attr);
        boolean snmpInfoChanged = submitSnmp(indexForm.getDeviceaddress(), indexForm.getSnmpCommunityname());
        if (!snmpInfoChanged) {
            attr.addFlashAttribute("writeSnmpInfoFault", true);
        }
        boolean ftpDeviceInfoChanged = submitFtp(indexForm);
        if (!ftpDeviceInfoChanged) {
            attr.addFlashAttribute("fDeviceInfoFault", true);
        }
        // This only tells submitSignup whether to show the success message; whether sign-up
        // happens depends on proxyChanged alone.
        boolean isSuccessSetting = snmpInfoChanged && ftpDeviceInfoChanged;

        if (proxyChanged) {
            submitSignup(indexForm.getMailAddress(), isSuccessSetting, attr);
        }

        // indexFormをリダイレクト処理に渡す処理
        ModelMap modelMap = new ModelMap();
        modelMap.addAttribute("indexForm", indexForm);
        attr.addFlashAttribute("model", modelMap);
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        URI location = builder.path(BASE_URL).build().toUri();
        return Location.createRedirectURL(location.toString());
    }

    /**
     * 登録事項変更ボタン押下時の処理
     *
     * @param indexForm
     * @param result
     * @param model
     * @return
     */
    @RequestMapping(value = "setting", method = RequestMethod.POST)
    public String setting(@ModelAttribute IndexForm indexForm, BindingResult result, RedirectAttributes attr,
            Model model) {

        // Unlike signup there is no @Validated parameter, so this call is the only validator run;
        // it adds the ProxyInfo group only when a proxy is used.
        List<Object> groups = new ArrayList<>();
        if (indexForm.isUseProxy()) {
            groups.add(IndexForm.ProxyInfo.class);
        }
        ValidationUtils.invokeValidator(validator, indexForm, result, groups.toArray());
        if (result.hasErrors()) {
            List<String> messages = new ArrayList<>();
            for (ObjectError error : result.getAllErrors()) {
                messages.add(0, error.getDefaultMessage());
            }
            attr.addFlashAttribute("errorList", messages);
            // indexFormをリダイレクト処理に渡す処理
            ModelMap modelMap = new ModelMap();
            modelMap.addAttribute("indexForm", indexForm);
            attr.addFlashAttribute("model", modelMap);
            UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
            URI location = builder.path(BASE_URL).build().toUri();
            return Location.createRedirectURL(location.toString());
        }
        boolean proxyChanged = submitProxy(indexForm.isUseProxy(), indexForm.getProxyAddress(),
                indexForm.getProxyPortNo(), indexForm.getUserName(), indexForm.getPassword(), attr);
        boolean ipChanged = submitSnmp(indexForm.getDeviceaddress(), indexForm.getSnmpCommunityname());
        boolean ftpipChanged = submitFtp(indexForm);

        // At most one flag is set here: success needs all three steps, an FTP failure outranks an
        // SNMP failure, and a proxy failure has already set its own flag inside submitProxy. For
        // example, when SNMP and FTP both fail, only fDeviceInfoFault is flashed.
        if (proxyChanged && ipChanged && ftpipChanged) {
            attr.addFlashAttribute("settingSuccess", true);
        } else if (!ftpipChanged) {
            attr.addFlashAttribute("fDeviceInfoFault", true);
        } else if (!ipChanged) {
            attr.addFlashAttribute("writeSnmpInfoFault", true);
        }

        // indexFormをリダイレクト処理に渡す処理
        ModelMap modelMap = new ModelMap();
        modelMap.addAttribute("indexForm", indexForm);
        attr.addFlashAttribute("model", modelMap);
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        URI location = builder.path(BASE_URL).build().toUri();
        return Location.createRedirectURL(location.toString());
    }

    /**
     * プロキシ設定情報取得ボタン押下時の処理
     *
     * @param indexForm
     * @param model
     * @return
     */
    @RequestMapping(value = "getProxyInfo", method = RequestMethod.POST)
    public String getProxyInfo(@ModelAttribute IndexForm indexForm, Model model) {

        // Reads proxy settings from NotificatorService, not the stored ones that view uses, and
        // renders the page directly without a redirect; this handler saves nothing, and the user
        // name and password stay as submitted.
        ProxyInfoModel pmodel = notificatorService.getProxyInfo();
        if (pmodel == null) {
            model.addAttribute("proxyInfoFault", true);
            model.addAttribute("indexForm", indexForm);
            return VIEW_PATH;
        }

        indexForm.setUseProxy(pmodel.getUseProxy());
        indexForm.setProxyAddress(pmodel.getAddress());
        Integer port = pmodel.getPort();
        // Same rule as in view: a port of 0 becomes an empty field.
        if (port == 0) {
            port = null;
        }
        indexForm.setProxyPortNo(port == null ? "" : String.valueOf(port));

        model.addAttribute("obtainedProxyInfo", true);
        model.addAttribute("indexForm", indexForm);
        return VIEW_PATH;
    }

    /**
     * プロキシ設定情報を保存する
     *
     * @param isUseProxy
     * @param proxyAddress
     * @param proxyPortNo
     * @param attr
     */
    private boolean submitProxy(boolean isUseProxy, String proxyAddress, String proxyPortNo, String userName,
            String password, RedirectAttributes attr) {

        // Snapshot of the stored settings, copied field by field, so that each failing outcome
        // below can write them back.
        ProxyInfoModel currentPmodel = new ProxyInfoModel();
        ProxyInfoModel repoPmodel = proxyService.getProxyInfo();
        if (repoPmodel == null) {
            attr.addFlashAttribute("readProxyInfoFault", true);
            return false;
        }
        currentPmodel.setUseProxy(repoPmodel.getUseProxy());
        currentPmodel.setAddress(repoPmodel.getAddress());
        currentPmodel.setPort(repoPmodel.getPort());
        currentPmodel.setUserName(repoPmodel.getUserName());
        currentPmodel.setPassword(repoPmodel.getPassword());

        ProxyInfoModel pmodel = new ProxyInfoModel();
        pmodel.setUseProxy(isUseProxy);
        pmodel.setAddress(proxyAddress);
        Integer portNo = null;
        // An empty port is stored as null, and so is a non-numeric one, which is validated only
        // while the proxy is used.
        if (!"".equals(proxyPortNo)) {
            try {
                // A null string also lands in the catch, since Integer.valueOf(null) throws
                // NumberFormatException; e.g. "8080" gives 8080, while "abc" or null gives null.
                portNo = Integer.valueOf(proxyPortNo);
            } catch (NumberFormatException e) {
                // 未使用のプロキシのポートは保存しない
            }
        }
        pmodel.setPort(portNo);
        pmodel.setUserName(userName);
        pmodel.setPassword(password);

        // The new settings are stored before preSend is called; each failing path below writes the
        // snapshot back.
        if (proxyService.setProxyInfo(pmodel) != true) {
            attr.addFlashAttribute("writeProxyInfoFault", true);
            return false;
        }
        // DC導通チェックを実行
        int statusCode = authService.preSend();
        // Only HTTP 200 keeps the new settings; 407 is flashed as proxyFault, and every other
        // status as connectionFault.
        if (HttpStatus.OK.value() == statusCode) {
            try {
                proxyService.saveToReg();
            } catch (Exception e) {
                // When persisting fails, the sign record is cleared as well as the snapshot being
                // restored.
                proxyService.setProxyInfo(currentPmodel);
                signInfoRepo.cleanOne(SignInfoRepository.REC_NO);
                attr.addFlashAttribute("writeProxyInfoFault", true);
                return false;
            }
            return true;
        } else if (HttpStatus.PROXY_AUTHENTICATION_REQUIRED.value() == statusCode) {
            proxyService.setProxyInfo(currentPmodel);
            attr.addFlashAttribute("proxyFault", true);
            return false;
        } else {
            proxyService.setProxyInfo(currentPmodel);
            attr.addFlashAttribute("connectionFault", true);
            return false;
        }
    }

    /**
     * プリンタ情報設定を保存する
     *
     * @param deviceAddress
     * @param snmpCommunityName
     * @return
     */
    private boolean submitSnmp(String deviceAddress, String snmpCommunityName) {

        SnmpInfoModel smodel = new SnmpInfoModel();
        smodel.setAddress(deviceAddress);
        smodel.setCommunityName(snmpCommunityName);
        // An empty address also blanks the device type and serial number, so no details of the
        // previous device are kept.
        if ("".equals(deviceAddress)) {
            smodel.setDeviceType("");
            smodel.setSerialNo("");
        }

        boolean ipChanged = snmpService.setTargetInfo(smodel);
        // The alive check runs only when setTargetInfo reports true, and the same boolean is
        // returned as this step's result.
        if (ipChanged) {
            snmpService.aliveCheck();
        }
        return ipChanged;
    }

    /**
     * IPアドレスをセットする
     *
     * @param indexform
     * @return
     */
    private boolean submitFtp(IndexForm indexform) {

        // The current entries are read first and edited in place, so an entry whose address is
        // unchanged keeps its other data.
        FtpDeviceInfoModel[] currentModels = null;
        try {
            // ftpService.getTargetInfosの結果が配列内すべてnullとなる可能性あり
            currentModels = ftpService.getTargetInfos();
        } catch (Exception e) {
            return false;
        }

        // An exception while reading, or a null array, counts as failure, and nothing is written.
        if (currentModels == null) {
            return false;
        }

        // Each call needs a non-null form address and a non-null current entry, because both are
        // dereferenced.
        currentModels[0] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress01(), currentModels[0]);
        currentModels[1] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress02(), currentModels[1]);
        currentModels[2] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress03(), currentModels[2]);
        currentModels[3] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress04(), currentModels[3]);
        currentModels[4] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress05(), currentModels[4]);
        currentModels[5] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress06(), currentModels[5]);
        currentModels[6] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress07(), currentModels[6]);
        currentModels[7] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress08(), currentModels[7]);
        currentModels[8] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress09(), currentModels[8]);
        currentModels[9] = updateFtpDeviceInfoModel(indexform.getTypeFdeviceaddress10(), currentModels[9]);

        // The step's result is whatever setTargetInfos reports.
        return ftpService.setTargetInfos(currentModels);
    }

    /**
     * FtpDeviceInfoModelを更新する
     *
     * @param inputDeviceAddr
     * @param currentData
     */
    public FtpDeviceInfoModel updateFtpDeviceInfoModel(String inputDeviceAddr, FtpDeviceInfoModel currentData) {
        if (!inputDeviceAddr.equals(currentData.getAddress())) {
            currentData.clean();
            currentData.setAddress(inputDeviceAddr);
        }
        return currentData;
    }

    /**
     * ログインする
     *
     * @param mailAddress
     * @param isSuccessSettings
     * @param attr
     */
    private void submitSignup(String mailAddress, boolean isSuccessSettings, RedirectAttributes attr) {

        /////// DCの新規登録
        APIResult signupResult = authService.signup(mailAddress);

        // Sign-up and authentication results are checked in the same order: connection or
        // unexpected error, then proxy error, then any other failure as signupFault. The first
        // match ends the method with a single flag.
        if (signupResult.isConnectError() || signupResult.isUnexpectedError()) {
            attr.addFlashAttribute("connectionFault", true);
            return;
        }
        if (signupResult.isProxyError()) {
            attr.addFlashAttribute("proxyFault", true);
            return;
        }
        if (!signupResult.isSuccess()) {
            attr.addFlashAttribute("signupFault", true);
            return;
        }

        /////// AuthResultを取得
        AuthResult authResult = authService.auth(mailAddress);

        if (authResult.isConnectError() || authResult.isUnexpectedError()) {
            attr.addFlashAttribute("connectionFault", true);
            return;
        }
        if (authResult.isProxyError()) {
            attr.addFlashAttribute("proxyFault", true);
            return;
        }
        if (!authResult.isSuccess()) {
            attr.addFlashAttribute("signupFault", true);
            return;
        }
        ////// 認証に成功したので、SignInfoRepositoryにID情報を保存する。
        SignInfoModel signInfo = signInfoRepo.findOne(SignInfoRepository.REC_NO);
        if (signInfo == null) {
            attr.addFlashAttribute("writeSignInfoFault", true);
            return;
        }
        // The shop ID and token are encrypted before storage, while the mail address is stored as
        // given; a non-null mail address is what makes view switch to "setting" mode.
        signInfo.setShopID(EncryptUtil.encrypt(authResult.getShopId()));
        signInfo.setUpdateToken(EncryptUtil.encrypt(authResult.getToken()));
        // メールアドレスも受け取ったタイミングで保存
        signInfo.setMailAddress(mailAddress);
        try {
            signInfoRepo.saveToReg(signInfo);
        } catch (Exception e) {
            // A failed save flashes signupFault and clears the record under REC_NO.
            attr.addFlashAttribute("signupFault", true);
            signInfoRepo.cleanOne(SignInfoRepository.REC_NO);
            return;
        }
        // 認証完了メッセージ出力
        if (isSuccessSettings){
            attr.addFlashAttribute("signupSuccess", true);
        }
        // log出力
        DClogger.loggingDataCollectorInformation(signInfo.getShopID(), signInfo.getMailAddress());
        snmpService.aliveCheck();
        sender.transportToCloudEvent();
        return;
    }
}
