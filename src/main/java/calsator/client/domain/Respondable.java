package calsator.client.domain;

/**
 * HoneMobile이 주고받는 응답을 위한 인터페이스 <br>
 */
public interface Respondable {

}
