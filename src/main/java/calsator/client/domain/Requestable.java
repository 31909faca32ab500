package calsator.client.domain;

/**
 * HoneMobile에서 발생하는 요청 메시지들 <br>
 */
public interface Requestable {

}
