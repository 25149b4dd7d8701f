package app.preferences

import commonrepository.CommonRepository
import common.UnitValue
import outcome.Outcome
import app.payload.DataPayload

class CommonDataUseCase constructor(private val commonRepository: CommonRepository) {
     /**
      * A null payload is passed to the repository unchanged.
      */
     suspend fun fetch(dataPayload: DataPayload?): Outcome<UnitValue> = commonRepository.fetchData(dataPayload)
}
