package com.velralio.device.log.collector.data.repository;

/**
 * IDの払い出しを実行するためのインターフェース<br>
 * 
 * 
 */
public interface GeneratableId {

    /**
     * IDを自動的に払い出し、Modelに保持させる<br>
     * 
     * Modelのコンストラクタでは、払い出すIDは使用しない状態で保持しているため、<br>
     * このコールにより作成したいタイミングで自動IDを払い出すことができる
     * 
     */
    void createId();

}
