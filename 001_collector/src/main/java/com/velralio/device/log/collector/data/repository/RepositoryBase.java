package com.velralio.device.log.collector.data.repository;

import java.io.IOException;
import java.util.List;

/**
 * Repositoryインターフェース
 * 
 * 
 * @param <I> IDの型
 * @param <M> Modelの型
 */
public interface RepositoryBase<I, M> {

    /**
     * 保持している要素をリストインスタンスとして返す
     * 
     * @return 要素リストのインスタンス
     * 
     */
    List<M> findAll();

    /**
     * idが一致する要素を制御しているModelインスタンスを返す。
     * 
     * 該当する要素がない場合は null を返す。
     * 
     * @param id Modelのkeyとなるid値
     * @return 該当するModelインスタンス
     * 
     */
    M findOne(I id);

    /**
     * IDを持つModelインスタンスを保持する。
     * 自動IDを使用する場合はIDを空としたModelを渡すとIDが払い出される。
     * 
     * @param model 追加するModelインスタンス
     * @return 保存結果のModelインスタンス
     */
    M save(M model);

    /**
     * 引数で指定したIDのModelインスタンスを保持要素から削除する。
     * 
     * @param id 削除対象のid値
     * 
     */
    void delete(I id);

    /**
     * 情報を記録するファイルの絶対パスから展開される親ディレクトリーパス中に
     * リポジトリ別のパスを生成し、リポジトリ別のdata_masterファイルにJson文字列に変換して保存後、
     * data_backupファイルとしても保存する
     * 
     * 各ファイルの名前はクラス名 + _data.txt で定義される
     * 
     */
    void flush() throws IOException;
    
    /**
     * dataフォルダ中のdata_masterファイルの内容を読み込み、Modelを解析して
     * 保持対象のmapやlistに設定する。
     * 
     * data_masterファイルを読み込めない場合は、data_backupファイルを読み込み、
     * 同じく保持対象のmapやlistに設定する。
     * さらに、data_masterファイルにもテキストファイルとして復活保存する。
     * 
     */
    boolean load() throws IOException;

}
