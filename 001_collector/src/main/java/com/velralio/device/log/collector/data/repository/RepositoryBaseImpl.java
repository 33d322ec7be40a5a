/*
 * Stores models in an in-memory map keyed by id and persists the whole map as one JSON file kept
 * twice, a master and a backup under the save directory. initialize must run first: it sets the
 * logger and the paths that flush and load use. flush serializes to a temp file and copies it over
 * master and then backup. load reads master, falls back to backup, and copies whichever parsed
 * over the other. Subclasses supply mTypeRef, which load needs to rebuild the map.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.data.model.ModelBase;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 永続化I/F(RepositoryBase)の実クラスです.
 */
public class RepositoryBaseImpl<I, M extends ModelBase<I>> implements RepositoryBase<I, M> {
    /**
     * Created only in initialize; flush, load and jsonParse use it, so calling them earlier fails
     * with a NullPointerException.
     */
    private AppLogger logger;

    /*
     * Modelクラスのコレクション
     */
    protected Map<I, M> map = null;

    /* Modelクラスの型情報を保持 子クラスを作成する場合必ず代入すること */
    protected TypeReference mTypeRef = null;

    private String fileName = "";
    private String masterDataDir = "";
    private String backupDataDir = "";
    private String masterDataFilePath = "";
    private String backupDataFilePath = "";

    /**
     * Paths are joined with backslashes by plain concatenation. Top "C:\app" and subclass
     * BookmarkRepository give "C:\app\protected\data\master\BookmarkRepository_data.txt".
     */
    private static final String protectedMasterDataDir = "\\protected\\data\\master\\";
    private static final String protectedBackupDataDir = "\\protected\\data\\backup\\";

    /**
     * Mapインスタンスの実体を生成します.<br>
     */
    public RepositoryBaseImpl() {
        map = new ConcurrentHashMap<>();
    }

    /**
     * 初期化を実施し、JSON形式ファイルのパスを設定します.<br>
     *
     * @param mSaveTopDir コンフィグファイル保存先Top
     */
    public void initialize(String mSaveTopDir) {
        logger = new AppLogger(this.getClass());

        logger.debug("save dir =[" + mSaveTopDir + "]");
        // The runtime subclass name makes the file name, so each repository type gets its own pair
        // of files.
        fileName = this.getClass().getSimpleName() + "_data" + ".txt";
        masterDataDir = mSaveTopDir + protectedMasterDataDir;
        backupDataDir = mSaveTopDir + protectedBackupDataDir;
        masterDataFilePath = masterDataDir + fileName;
        backupDataFilePath = backupDataDir + fileName;

        makeDirForFlushAndLoad();
    }

    @Override
    public List<M> findAll() {
        // Returns a new list of the current values, so callers can change the list without
        // touching the map.
        return new ArrayList<M>(map.values());
    }

    @Override
    public M findOne(I id) {
        return map.get(id);
    }

    @Override
    public synchronized M save(M model) {
        // 新規作成時の場合ModelにIDがない場合
        if (model instanceof GeneratableId && model.getId() == null) {
            // 一意なidを作成
            do {
                ((GeneratableId) model).createId();
            } while (map.containsKey(model.getId()));
        }
        // もし同一のキーが引数として渡された場合は上書きし、古い値が返却される
        return map.put(model.getId(), model);
    }

    @Override
    public void delete(I id) {
        // Removes from memory only; the file is unchanged until the next flush.
        map.remove(id);
    }

    @Override
    public void flush() throws IOException {
        logger.debug("Data flush start.");
        Path tempPath = null;
        PrintWriter out = null;

        try {
            // The whole map is written each time; there is no partial update.
            String json = new ObjectMapper().writeValueAsString(map);
            logger.debug("Json parsed string =" + json);
            // 最初にテンポラリファイルへ書き出す
            // ファイル名は temprepo + ランダム値 + .tmp
            tempPath = Files.createTempFile("temprepo", ".tmp");
            String tempPathStr = tempPath.toString();
            logger.debug("temp file path string =[" + tempPathStr + "]");
            // ファイル出力
            out = new PrintWriter(new BufferedWriter(new FileWriter(tempPathStr)));
            out.write(json);
            out.close();
            // PrintWriter keeps its write errors to itself; a truncated temp file must not be copied.
            if (out.checkError()) {
                throw new IOException("temp file write error.");
            }
            // Clearing the reference stops the finally block from closing the writer a second
            // time.
            out = null; // 2重close対策
            // マスターファイルとしてコピー
            // ファイルが存在する場合は上書きされる。
            Files.copy(tempPath, new File(masterDataFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // バックアップファイルとしてコピー
            // ファイルが存在する場合は上書きがされる。
            Files.copy(tempPath, new File(backupDataFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // disk full等でファイルの削除が失敗しても割愛する
            if (!Files.deleteIfExists(tempPath)) {
                // 削除失敗は無視する
            }
        } catch (JsonProcessingException e) {
            // jacksonライブラリーエラーは、IOExceptionに包んで上に投げる。
            throw new IOException(e);
        } catch (Exception e) {
            // A temp file that was created is deleted and the error is rethrown as IOException. If
            // master was copied but backup failed, the two files can now differ, and the next load
            // prefers master.
            if (null != tempPath && tempPath.toString().length() != 0) {
                tempPath.toFile().delete();
                throw new IOException("file write or save error." , e);
            }
            // Reached when no temp file path exists, such as when createTempFile itself failed.
            logger.error("[E009-11] Temp file create error. [" + e + "]", e);
            throw new IOException("tempPath is none.", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        logger.debug("Data flush END.");
    }

    @Override
    public boolean load() {
        // Returns true only when one of the files parsed. If neither exists or parses, the map
        // keeps its current contents.
        logger.debug("Data load start.");

        boolean isParsed = false;

        try {
            // マスタファイルからロードを試みる（パースできなくてもエラーにはならない）
            File masterFile = new File(masterDataFilePath);

            if (masterFile.exists()) {
                logger.debug("master file parse start.");

                isParsed = jsonParse(masterFile);
                logger.debug("master file parse end. parsed=" + isParsed);

                if (isParsed) {
                    try {
                        // マスタファイルからロードできた場合は、バックアップファイルにコピー
                        // ファイルが存在する場合は上書きされる。
                        Files.copy(masterFile.toPath(), new File(backupDataFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        // ファイルのコピーに失敗
                        logger.error("[E009-10] backup file[" + backupDataFilePath + "] copy error.", e);
                    }
                }
            }

            // マスタファイルのロードに失敗した場合は、バックアップファイルより読み込む
            if (!isParsed) {
                // Reached when master is missing or does not parse. A parsed backup is then copied
                // over master.
                File backupFile = new File(backupDataFilePath);
                if (backupFile.exists()) {
                    logger.debug("backup file parse start.");

                    isParsed = jsonParse(backupFile);
                    logger.debug("backup file parse end. parsed=" + isParsed);
                }
                if (isParsed) {
                    try {
                        // バックアップファイルのロードに成功した場合、マスタファイルにコピー
                        // ファイルが存在する場合は上書きされる。
                        Files.copy(backupFile.toPath(), new File(masterDataFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        // ファイルのコピーに失敗
                        logger.error("[E009-10] master file[" + masterDataFilePath + "] copy error.", e);
                    }
                }
            }

        } catch (SecurityException e) {
            logger.error("[E009-09] file can not open." , e);
        }

        logger.debug("Data load END.");
        return isParsed;
    }

    /**
     * ローカルファイルを読み込み、JSONデータをクラスモデルに変換します.<br>
     *
     * @param readFile 読み込みファイル。
     *
     * @return JSONデータがクラスモデルへ変換できれば true を, そうでなければ false を返します。
     */
    @SuppressWarnings("unchecked")
    private boolean jsonParse(File readFile) {
        // Lines are joined with no separators. That suits JSON, where line breaks are only
        // whitespace between tokens.
        logger.debug("jsonParse START.");
        boolean ret = false;
        BufferedReader br = null;
        String jasonStr = "";
        try {
            br = new BufferedReader(new FileReader(readFile));
            String temp;
            while ((temp = br.readLine()) != null)
                jasonStr += temp;

            logger.debug("RepositoryBaseImpl Json value=" + jasonStr);
            // 型情報が設定されている場合のみ
            if (mTypeRef != null) {
                ObjectMapper mapper = new ObjectMapper();
                // Replaces the map object outright with the type mTypeRef names, rather than
                // merging into it. Any entries saved before the load are dropped.
                map = (Map<I, M>) mapper.readValue(jasonStr, mTypeRef);
                logger.debug("json parse OK.");
                ret = true;
            }
        } catch (JsonParseException e) {
        } catch (IOException e) {
        } finally {
            // ファイルクローズ
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {
            }
        }

        logger.debug("jsonParse END.");
        return ret;
    }

    private void makeDirForFlushAndLoad() {

        // A failed mkdirs is only logged. The later Files.copy to that directory then fails inside
        // flush.
        boolean isSuccess = false;

        // マスターファイル保存先ディレクトリ
        File masterFileDir = new File(masterDataDir);
        if (!masterFileDir.exists()) {
            isSuccess = masterFileDir.mkdirs();
            if (isSuccess) {
                logger.debug("masterDataDir make OK. dir=[" + masterDataDir + "]");
            } else {
                logger.debug("masterDataDir make error. dir=[" + masterDataDir + "]");
            }
        }

        // バックアップファイル保存先ディレクトリ
        File backupFileDir = new File(backupDataDir);
        if (!backupFileDir.exists()) {
            isSuccess = backupFileDir.mkdirs();
            if (isSuccess) {
                logger.debug("backupDataDir make OK. dir=[" + backupDataDir + "]");
            } else {
                logger.debug("backupDataDir make error. dir=[" + backupDataDir + "]");
            }

        }
    }
}
