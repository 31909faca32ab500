package calsator.operations.common.domain;

import calsator.client.domain.Requestable;

import java.io.Serializable;

/**
 * 등록할 App들의 정보를 가져오기 위한 요청 DTO입니다.
 */
public class RetrieveBizAppInfoRequest implements Requestable, Serializable {
    /**
     * Has no fields, so an instance carries nothing beyond its type.
     */
    private static final long serialVersionUID = 3362294630888042871L;
}
